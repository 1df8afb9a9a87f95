/*
 * Reasons a call ended, stored in CallRecord and checked by CallRetryRule.
 */
package galledor.messenger.ui

/** Причина завершения звонка. */
enum class CallEndReason {
    COMPLETED,
    REJECTED,
    CANCELLED,
    BUSY,
    NO_ANSWER,
    UNAVAILABLE,
    CALLEE_NO_CALLS,
    FAILED,
}
