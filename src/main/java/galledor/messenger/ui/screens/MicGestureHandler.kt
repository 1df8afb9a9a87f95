/*
 * Hands micGesture six callbacks for the mic button's pointer input, which drive the recorder and
 * the shared hold state. By their log tags, the later callbacks cover hold start, drag, lock,
 * cancel and release. holdActive, locked and the holdDX/holdDY offsets are written only by these
 * callbacks. Each one that ends a hold resets the offsets to zero, except release.
 */
package galledor.messenger.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Stores

// Жест удержания мик-кнопки: старт записи, перемещение, фиксация, отмена и отправка.
class MicGestureHandler(
    private val haptic: HapticFeedback,
    private val ctx: Context,
    private val player: AudioPlayerStore,
    private val recorder: VoiceRecorder,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val holdActive: MutableState<Boolean>,
    private val holdDX: MutableState<Float>,
    private val holdDY: MutableState<Float>,
    private val locked: MutableState<Boolean>,
    private val stores: Stores,
    private val conversationId: String,
    private val consentGateRef: State<(String) -> Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        micGesture({
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // The first callback gives a long-press haptic and delegates to
            // startRecording with the player, recorder and permission launcher.
            startRecording(ctx, player, recorder, micPermission)
        }, {
            // Recording starts only if RECORD_AUDIO is already granted, and this branch's boolean
            // is returned to micGesture.
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // Shared playback is paused before the recorder starts.
                player.pauseShared()
                recorder.start()
                // The offsets are zeroed so a new hold starts from the origin, not from the last
                // drag.
                holdActive.value = true; holdDX.value = 0f; holdDY.value = 0f
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                Diagnostics.log("voice.hold", "start")
                true
            } else {
                // Without permission, the system request is launched, nothing is recorded, and
                // false is returned.
                micPermission.launch(android.Manifest.permission.RECORD_AUDIO)
                false
            }
        }, { x, y -> holdDX.value = x; holdDY.value = y }, {
            // Lock ends the hold but leaves the recorder running, so recording continues in locked
            // mode.
            holdActive.value = false; locked.value = true
            holdDX.value = 0f; holdDY.value = 0f
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            Diagnostics.log("voice.hold", "lock")
        }, { how ->
            holdActive.value = false; locked.value = false
            holdDX.value = 0f; holdDY.value = 0f
            // Cancel clears both hold and locked and discards the recording; how is used only in
            // the log.
            recorder.cancel()
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            Diagnostics.log("voice.hold", "cancel $how")
        }, {
            holdActive.value = false
            // Release leaves locked and the offsets as they are. The consent gate lambda is read
            // from State when sendRecorded invokes it.
            sendRecorded(recorder, stores, conversationId, haptic, "release") { consentGateRef.value(it) }
        })
    }
}
