/*
 * Reasons a connection-test run failed, each with a fixed string code.
 */
package galledor.messenger.ui

/** Почему прогон теста соединения не удался. */
enum class ConnTestFail(val code: String) {
    TIMEOUT("timeout"),
    NO_RELAY("no_relay"),
    ERROR("error"),
}
