/*
 * Outcomes a diagnostic call can end with, each paired with a lowercase snake_case string code.
 */
package galledor.messenger.ui

enum class DiagCallEnd(val code: String) {
    DONE("done"),
    CANCELLED("cancelled"),
    INTERRUPTED("interrupted"),
    NOT_ANSWERED("not_answered"),
    DECLINED("declined"),
    BUSY("busy"),
    UNKNOWN_USER("unknown_user"),
    BLOCKED("blocked"),
    SELF_CALL("self_call"),
    CONNECT_TIMEOUT("connect_timeout"),
    FAILED("failed"),
}
