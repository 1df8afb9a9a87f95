/*
 * Route change causes, each carrying the lowercase code written to logs.
 */
package galledor.messenger.core

/** Причины смены маршрута. */
enum class RouteReason(val code: String) {
    START("start"),
    NO_RELAY("no_relay"),
    TIMEOUT("timeout"),
    LOST("lost"),
}
