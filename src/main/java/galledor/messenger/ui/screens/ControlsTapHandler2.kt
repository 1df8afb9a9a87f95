/*
 * Wraps tap detection for the call controls: each tap calls toggleControls with the shared
 * visibility flag, the holder for the pending hide job, the scope and the live-video state. No
 * state lives here; it all stays in the holders passed in.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class ControlsTapHandler2(
    private val controlsVisible: MutableState<Boolean>,
    private val hideJob: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val isVideoLiveNow: State<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no press, double-tap or long-press callbacks, each release after a short press goes
        // straight to onTap, and detection repeats for every gesture until the pointer input ends.
        detectTapGestures(
            onTap = {
                toggleControls(controlsVisible, hideJob, scope, isVideoLiveNow)
            },
        )
    }
}
