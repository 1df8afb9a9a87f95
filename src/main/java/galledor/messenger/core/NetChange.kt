/*
 * Kinds of reaction to a network change.
 */
package galledor.messenger.core

enum class NetChange {
    NOT_TALKING,
    RECOVERING,
    WAIT_FOR_CALLER,
    SCHEDULED,
    RESTART,
}
