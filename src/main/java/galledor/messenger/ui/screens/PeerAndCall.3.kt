/*
 * Helpers for a call screen. Tap handlers turn button presses into calls on Stores or its call
 * object, and some also log through Diagnostics. Semantics builders label the thumbnail and the
 * minimize button for accessibility. Small functions place the draggable thumb and the controls
 * panel, record measured layout values, and pick a label and an icon for each audio output. All
 * shared UI state comes in as Compose MutableState holders, which these helpers read or write
 * directly.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import galledor.messenger.ui.AudioOutput
import galledor.messenger.ui.AudioOutputKind
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.SoonNotice
import galledor.messenger.ui.Stores

// Position of the draggable thumb: its start point shifted by the current drag offset.
private fun Density.thumbPosition(startX: Float, startY: Float, thumbOffset: MutableState<Offset>): IntOffset =
    IntOffset((startX + thumbOffset.value.x).toInt(), (startY + thumbOffset.value.y).toInt())

/**
 * The context argument is unused; the result depends only on the given view.
 */
private fun peerViewFactory(view: View, context: Context): View = detachedFromParent(view)

/**
 * Callers must pass a non-null view, because the !! operator throws a NullPointerException on
 * null.
 */
private fun localViewFactory(view: View?, context: Context): View = detachedFromParent(view!!)

private fun SemanticsPropertyReceiver.thumbSemantics(
    showsPeer: Boolean,
    thumbHeight: MutableIntState,
    view: View?,
    controlsVisible: MutableState<Boolean>,
) {
    contentDescription = L.t(if (showsPeer) "call.thumb.peer" else "call.thumb.self")
    // Exposes the thumb's stored height as a plain decimal string, so a height of 240 is announced
    // as "240".
    stateDescription = thumbHeight.intValue.toString()
    // The click is only handled while there is a video view behind the thumb.
    onClick {
        if (view != null) {
            controlsVisible.value = !controlsVisible.value
        }
        // The onClick lambda returns whether the action was handled, so without a view the click
        // counts as not performed and the controls state stays as it was.
        view != null
    }
}

private fun onControlsTap(
    controlsVisible: MutableState<Boolean>,
    hideJob: MutableState<Job?>,
    scope: CoroutineScope,
    autoHide: State<Boolean>,
) {
    toggleControls(controlsVisible, hideJob, scope, autoHide)
}

/**
 * Resumes the call whose id is in the given snapshot, not whatever call is current when the tap
 * lands.
 */
private fun resumeHeldCall(stores: Stores, s: CallSnapshot) {
    stores.call.resumeCall(s.callId)
}

// Keeps the panel below the anchor, never above the top edge, with an 8dp gap.
private fun Density.controlsPosition(anchorY: MutableFloatState, dragOffset: MutableState<Offset>): IntOffset =
    IntOffset(0, (anchorY.floatValue - dragOffset.value.y).toInt().coerceAtLeast(0) + 8.dp.roundToPx())

private fun minimizeCall(stores: Stores) {
    Diagnostics.log("call.minimize", "button")
    stores.setCallMinimized(true)
}

private fun SemanticsPropertyReceiver.minimizeSemantics() {
    contentDescription = L.t("call.minimize")
}

/**
 * Stores the left edge of the laid-out bounds in root coordinates, for later reads through the
 * shared float state.
 */
private fun rememberThumbLeft(thumbLeft: MutableFloatState, coords: LayoutCoordinates) {
    thumbLeft.floatValue = coords.boundsInRoot().left
}

/**
 * Sends a negative answer to the video offer before logging it, so the log entry follows the
 * answer.
 */
private fun declineVideoOffer(stores: Stores) {
    stores.answerVideoChecked(false)
    Diagnostics.log("call.videoOffer", "declined")
}

private fun acceptVideoOffer(stores: Stores) {
    stores.answerVideoChecked(true)
    Diagnostics.log("call.videoOffer", "accepted")
}

private fun SemanticsPropertyReceiver.emptySemantics() {
}

/**
 * Only the measured height is kept; the width is dropped.
 */
private fun rememberControlsHeight(controlsHeight: MutableIntState, size: IntSize) {
    controlsHeight.intValue = size.height
}

private fun rejectIncomingCall(stores: Stores) {
    stores.call.reject()
}

private fun acceptIncomingCall(stores: Stores) {
    stores.acceptCall()
}

/**
 * Picks the output by its id and logs its kind, then closes the menu so the menu always closes
 * after a pick.
 */
private fun pickAudioOutput(stores: Stores, menuOpen: MutableState<Boolean>, o: AudioOutput) {
    stores.call.setAudioOutput(o.id)
    Diagnostics.log("call.audioOutput", "pick ${o.kind}")
    menuOpen.value = false
}

private fun setMenuOpen(menuOpen: MutableState<Boolean>, open: Boolean) {
    menuOpen.value = open
}

private fun toggleMic(stores: Stores, s: CallSnapshot) {
    // Sends the inverse of the mute flag in the snapshot: a snapshot with micMuted true produces
    // setMicMuted(false).
    stores.call.setMicMuted(!s.micMuted)
}

private fun toggleCamera(stores: Stores, s: CallSnapshot) {
    stores.setCameraChecked(!s.cameraOn)
}

@Composable
private fun ColumnScope.SpeakerMenuItems(stores: Stores, menuOpen: MutableState<Boolean>) {
    // Earpiece and speaker both call setSpeaker, with false and true, and each closes the menu
    // afterwards.
    DropdownMenuItem(
        text = { Text(L.t("call.output.earpiece")) },
        onClick = {
            stores.call.setSpeaker(false)
            menuOpen.value = false
        },
    )
    DropdownMenuItem(
        text = { Text(L.t("call.output.speaker")) },
        onClick = {
            stores.call.setSpeaker(true)
            menuOpen.value = false
        },
    )
    // The Bluetooth entry is shown disabled; its onClick would only close the menu.
    DropdownMenuItem(
        text = { Text(L.t("call.output.bluetooth")) },
        onClick = { menuOpen.value = false },
        enabled = false,
    )
}

private fun switchCallToAudio(s: CallSnapshot, stores: Stores) {
    stores.call.switchToAudio()
}

/**
 * Does nothing, for places that need a tap handler with no action.
 */
private fun ignoreTap() {
}

/**
 * Refuses a video request: it sets the notice text and logs the reason, but makes no call on
 * Stores.
 */
private fun refuseVideoWhileReconnecting() {
    SoonNotice.text.value = L.t("call.video.afterReconnect")
    Diagnostics.log("call.requestVideo", "refused: reconnecting")
}

private fun requestVideo(stores: Stores) {
    stores.requestVideoChecked()
}

private fun hangUp(s: CallSnapshot, stores: Stores) {
    // An outgoing call is cancelled, and a call in any other phase is ended.
    if (s.phase == CallPhase.OUTGOING) {
        stores.call.cancel()
    } else {
        stores.call.end()
    }
}

/**
 * Logs the tap before dismissing the held call, so the log entry comes before the dismissal.
 */
private fun closeHeldCall(stores: Stores) {
    Diagnostics.log("call.tap", "retryClose")
    stores.dismissHeldCall()
}

private fun retryHeldCall(stores: Stores, s: CallSnapshot) {
    Diagnostics.log("call.tap", "retry")
    stores.retryCall(s)
}

/**
 * A custom name is used unless it is null or blank, so a name of "  " falls back to the translated
 * label for the output's kind.
 */
private fun outputName(o: AudioOutput): String =
    o.name?.takeIf { !it.isBlank() } ?: L.t(
        when (o.kind) {
            AudioOutputKind.EARPIECE -> "call.output.earpiece"
            AudioOutputKind.SPEAKER -> "call.output.speaker"
            AudioOutputKind.WIRED -> "call.output.wired"
            AudioOutputKind.BLUETOOTH -> "call.output.bluetooth"
        }
    )

/**
 * The when expression must cover every kind, so a new AudioOutputKind needs a branch here and in
 * outputName.
 */
private fun outputIcon(k: AudioOutputKind): ImageVector = when (k) {
    AudioOutputKind.EARPIECE -> Icons.Filled.PhoneInTalk
    AudioOutputKind.SPEAKER -> Icons.Filled.VolumeUp
    AudioOutputKind.WIRED -> Icons.Filled.Headset
    AudioOutputKind.BLUETOOTH -> Icons.Filled.Bluetooth
}
