/*
 * Holds auto-hide timings in milliseconds and two volatile flags, so writes from one thread are
 * seen by others.
 */
package galledor.messenger.ui.screens

object CallAutoHide {
    /** Delay before hiding once the call has started. */
    const val HIDE_AFTER_START_MS = 2000L

    /** Delay before hiding again after a tap. */
    const val HIDE_AFTER_TAP_MS = 3000L
    const val FADE_MS = 200

    /** Whether auto-hiding is switched on. */
    @Volatile var enabled = true

    @Volatile var hiddenNow = false
}
