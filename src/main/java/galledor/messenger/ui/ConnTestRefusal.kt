/*
 * Reasons a connection-test run refused to start, each with a string code.
 */
package galledor.messenger.ui

/** Почему прогон не стартовал. */
enum class ConnTestRefusal(val code: String) {
    DURING_CALL("duringCall"), NOT_CONNECTED("notConnected"), NO_NODES("noNodes"), RUNNING("running"),
}
