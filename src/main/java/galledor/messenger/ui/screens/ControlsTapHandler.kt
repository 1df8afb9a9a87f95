/*
 * Forwards every completed tap on the element to toggleControls, passing along the shared
 * visibility flag, hide-job holder, coroutine scope and live-video state it was built with. The
 * handler itself keeps no state, so all effects happen through those shared holders.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class ControlsTapHandler(
    private val controlsVisible: MutableState<Boolean>,
    private val hideJob: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val isVideoLiveNow: State<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is supplied, so long presses and double taps are not handled separately. A
        // tap fires once the finger lifts, and detection keeps running until pointer input is
        // cancelled.
        detectTapGestures(
            onTap = {
                toggleControls(controlsVisible, hideJob, scope, isVideoLiveNow)
            },
        )
    }
}
