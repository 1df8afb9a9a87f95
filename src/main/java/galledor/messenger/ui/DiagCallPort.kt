/*
 * Contract for a diagnostic call: state and availability flows, a start returning a refusal or
 * null, and cancel.
 */
package galledor.messenger.ui

import kotlinx.coroutines.flow.StateFlow

interface DiagCallPort {
    val state: StateFlow<DiagCallState>

    val available: StateFlow<Boolean>

    /** [video] selects whether the diagnostic call runs with video on. */
    fun start(video: Boolean = false): DiagCallRefusal?
    fun cancel()
}
