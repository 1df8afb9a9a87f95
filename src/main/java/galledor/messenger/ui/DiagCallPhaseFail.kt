/*
 * Reasons a call phase can fail, each with a snake_case code.
 */
package galledor.messenger.ui

enum class DiagCallPhaseFail(val code: String) {
    TIMEOUT("timeout"),
    NODE_MISMATCH("node_mismatch"),
    NO_DIRECT("no_direct"),
    CANCELLED("cancelled"),
    ERROR("error"),
}
