/*
 * Bypass states, each with its string code; NOT_PROBED uses a dash.
 */
package galledor.messenger.core

/** Возможность обхода блокировок; [code] — строковое значение. */
enum class Bypass(val code: String) {
    POSSIBLE("possible"),
    IMPOSSIBLE("impossible"),
    UNKNOWN("unknown"),
    NOT_PROBED("-"),
}
