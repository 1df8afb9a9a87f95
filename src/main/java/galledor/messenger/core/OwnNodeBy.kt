/*
 * Choosing the node by country adds no log suffix, while VPN and bypass each add one.
 */
package galledor.messenger.core

/** Как выбрали наш узел; logField — хвост строки лога. */
enum class OwnNodeBy(val logField: String) {
    COUNTRY(""),
    VPN(" vpn=1"),
    BYPASS(" vpn=bypass"),
}
