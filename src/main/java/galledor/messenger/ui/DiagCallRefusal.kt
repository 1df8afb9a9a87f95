/*
 * Reasons start can refuse a diagnostic call, each with a camelCase code.
 */
package galledor.messenger.ui

enum class DiagCallRefusal(val code: String) {
    UNAVAILABLE("unavailable"),
    DURING_CALL("duringCall"),
    NOT_CONNECTED("notConnected"),
    RUNNING("running"),
    CONN_TEST_RUNNING("connTestRunning"),
}
