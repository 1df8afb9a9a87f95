/*
 * Builds the Compose pieces of the in-call UI: inset-padding helpers, a modifier that turns a
 * faded overlay into a tap catcher, a hold pill, a top call banner and a resume pill, plus a
 * helper that frees an Android View from its parent. CallBar is the only stateful part. It reads
 * the phase and connect time from a CallSnapshot and keeps its own one-second clock, so its
 * duration text refreshes without the caller pushing new snapshots.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsIgnoringVisibility
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsIgnoringVisibility
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import galledor.messenger.ui.AudioOutput
import galledor.messenger.ui.AudioOutputKind
import galledor.messenger.ui.AudioProblem
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.CallEndReason
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.CallText
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.SoonNotice
import galledor.messenger.ui.Stores
import galledor.messenger.ui.VideoOffer
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pads by the status bar height even while the bar is hidden, so content does not shift when
 * system bars toggle during a call; the opt-in is needed because this inset is experimental.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Modifier.callStatusBarsPadding(): Modifier =
    windowInsetsPadding(WindowInsets.statusBarsIgnoringVisibility)

/**
 * Same as the status bar variant, but reserves the navigation bar height whether or not that bar
 * is currently shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Modifier.callNavigationBarsPadding(): Modifier =
    windowInsetsPadding(WindowInsets.navigationBarsIgnoringVisibility)

// region Private

/// Applies the given alpha and, when hidden, lets a tap anywhere call `onTap`.
private fun Modifier.autoHidden(hidden: Boolean, alpha: Float, onTap: () -> Unit): Modifier =
    this
        .alpha(alpha)
        .then(
            if (hidden) {
                // pointerInput keyed on a stable Unit so the gesture survives recomposition.
                // Initial Pass lets the hidden control buttons underneath still receive the tap.
                Modifier.pointerInput(Unit) {
                    awaitEachGesture {
                        // The down is only observed, never consumed, so nothing here blocks the
                        // controls from handling the same touch.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        // Fires on touch-down rather than release, once per gesture, since
                        // awaitEachGesture waits for all pointers to lift before looping.
                        onTap()
                    }
                }
            } else {
                // While visible, no input handler is attached, so taps reach the controls
                // normally.
                Modifier
            },
        )

@Composable
private fun HoldPill(text: String, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill is circular, and padding sits inside the fill.
    Text(
        text,
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFFC77A12))
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .testTag("call.hold"),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/// Detaches the view from its parent ViewGroup, if any, and returns it.
fun detachedFromParent(v: View): View {
    (v.parent as? ViewGroup)?.removeView(v)
    // The same instance is returned so it can be added to a new parent; with no parent, or a
    // parent that is not a ViewGroup, nothing is removed.
    return v
}

/// Top banner for an ongoing call with the peer's name and a self-ticking duration.
/// Tapping it calls `onTap`.
@Composable
fun CallBar(call: CallSnapshot, onTap: () -> Unit) {
    // Ticks every second; the duration text recomputes from `now` on recomposition.
    val now = remember { mutableStateOf(Date()) }
    // Starts once when CallBar enters composition and is cancelled when it leaves, since delay
    // suspends cancellably; each write to now triggers recomposition.
    LaunchedEffect(Unit) { while (true) { delay(1_000L); now.value = Date() } }

    // While reconnecting, the status text replaces the duration entirely.
    val duration = if (call.phase == CallPhase.RECONNECTING) {
        L.t("call.reconnecting")
    } else {
        // Elapsed time is passed as fractional seconds, e.g. connectedAt 90,500 ms before now
        // gives 90.5; before connectedAt is set the text is empty.
        call.connectedAt?.let { Fmt.duration((now.value.time - it.time) / 1000.0) }.orEmpty()
    }

    // Clickable follows statusBarsPadding, so the status bar strip is coloured but not tappable,
    // while the inner padding is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF2EB36B))
            .statusBarsPadding()
            .clickable(onClick = onTap)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("call.bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Decorative only; the text beside it carries the meaning.
        Icon(
            Icons.Filled.Call,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
        // One line with ellipsis keeps the banner at a fixed height when the peer's name is long.
        Text(
            L.f("call.bar", call.peer.displayName, duration),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/// Pill labelled with the resume text; tapping it calls `onClick`.
@Composable
private fun ResumeButton(onClick: () -> Unit) {
    // Clickable precedes padding, so the whole padded pill responds to taps.
    Text(
        L.t("call.resume"),
        modifier = Modifier
            .clip(CircleShape)
            .background(Color(0xFF2EA6FF))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp)
            .testTag("call.resume"),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

// endregion

/*
 * Places and fills the draggable picture-in-picture thumbnail on the call screen. Its default
 * position comes from the stored corner in thumbCorner, the screen size and the height
 * taken by the audio banner and call controls. The content is one of three things: a paused-camera
 * label, the peer's video view or avatar, or ownVideoView. An empty overlay box drawn last, over
 * the content, holds the gesture handler, test tag and semantics. The offset, gesture and
 * semantics helpers all share selfMain and the mutable state passed in.
 */
private fun callThumbCorner(s: MutableIntState): Int = s.intValue
private fun audioBannerHeightPx(s: MutableIntState): Int = s.intValue

// Call screen video thumbnail: its position, its content and the pointer/semantics overlay on top of it.
@Composable
private fun BoxWithConstraintsScope.callScreenBoxContent(
    snap: CallSnapshot,
    bannerHeight: MutableIntState,
    thumbCorner: MutableIntState,
    showPeerVideo: Boolean,
    thumbDrag: MutableState<Offset>,
    ownVideoView: View?,
    selfIsMain: Boolean,
    remoteVideoView: View?,
    selfMain: MutableState<Boolean>,
) {
    val density = LocalDensity.current
    val thumbWPx = with(density) { 110.dp.toPx() }
    val thumbHPx = with(density) { 150.dp.toPx() }
    val thumbPadPx = with(density) { 16.dp.toPx() }
    // Constraints are already in pixels, so these are raw pixel bounds of the enclosing box.
    val maxW = with(density) { constraints.maxWidth.toFloat() }
    val maxH = with(density) { constraints.maxHeight.toFloat() }
    val isLandscapeCall = maxW > maxH
    val topSafeAreaPx = with(density) { 84.dp.toPx() }
    // Extra vertical room for the audio banner, zero when there is no audio problem. In landscape
    // it counts only for even corners (left side), plus 8dp. In portrait it always counts, plus
    // 22dp.
    val audioWarningExtra = if (snap.audioProblem == null) {
        0f
    } else if (isLandscapeCall) {
        if (callThumbCorner(thumbCorner) % 2 == 0) {
            audioBannerHeightPx(bannerHeight) + with(density) { 8.dp.toPx() }
        } else {
            0f
        }
    } else {
        audioBannerHeightPx(bannerHeight) + with(density) { 22.dp.toPx() }
    }
    // Distance from the bottom edge reserved for the call controls. It is 16dp in landscape, and
    // in portrait 290dp with peer video or 310dp without.
    val controlsTop = audioWarningExtra +
        with(density) { (if (isLandscapeCall) 16.dp else if (showPeerVideo) 290.dp else 310.dp).toPx() }
    // Odd corner values place the thumbnail on the right, values of 2 and above at the bottom.
    val thumbLeftPx = if (callThumbCorner(thumbCorner) % 2 != 0) {
        // Example: width 1080px at density 3 gives 1080 − 48 − 330 = 702px.
        maxW - thumbPadPx - thumbWPx
    } else {
        thumbPadPx
    }
    val thumbTopPx = if (callThumbCorner(thumbCorner) / 2 != 0) {
        // Bottom placement sits just above the controls, but never above the top safe area on
        // short screens. Example: portrait at density 3, height 2340, no audio problem, peer video
        // shown. Then controlsTop is 870, and the top is max(252, 2340 − 870 − 450) = 1020px.
        kotlin.math.max(
            topSafeAreaPx,
            maxH - controlsTop - thumbHPx,
        )
    } else {
        topSafeAreaPx
    }

    // The lambda form of offset is read during layout. It is remembered per computed position, so
    // the same function is reused while the position is unchanged.
    val thumbOffsetFn: Density.() -> IntOffset = remember(thumbLeftPx, thumbTopPx) {
        { thumbPosition(thumbLeftPx, thumbTopPx, thumbDrag) }
    }
    val thumbShape = RoundedCornerShape(20.dp)
    Box(
        Modifier
            .offset(thumbOffsetFn)
            .size(110.dp, 150.dp)
            .clip(thumbShape)
            .background(Color(0xFF3C4652))
            .border(1.dp, Color.White.copy(alpha = 0.3f), thumbShape),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no ownVideoView, only the paused-camera label is shown.
        if (ownVideoView == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    L.t("call.cameraPaused"),
                    Modifier.padding(4.dp).testTag("call.cameraPaused"),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        } else if (selfIsMain) {
            if (remoteVideoView != null) {
                // Separate keys give each video branch its own composition identity, so the two
                // AndroidView nodes are not shared between branches.
                key("thumb-peer") {
                    // The factory lambda is remembered per view instance.
                    val lvFactory = remember(remoteVideoView) {
                        { ctx: Context -> peerViewFactory(remoteVideoView, ctx) }
                    }
                    AndroidView(factory = lvFactory, modifier = Modifier.fillMaxSize())
                }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Falls back to the peer's avatar at size 56 when the peer's video view is not
                    // yet available.
                    AvatarView(snap.peer, 56)
                }
            }
        } else {
            key("thumb-self") {
                val svFactory = remember(ownVideoView) {
                    { ctx: Context -> localViewFactory(ownVideoView, ctx) }
                }
                AndroidView(factory = svFactory, modifier = Modifier.fillMaxSize())
            }
        }
        // Pointer handler, rebuilt only when the thumbnail's layout values or the self view change.
        val thumbGestures = remember(
            thumbLeftPx, thumbWPx, thumbTopPx, thumbHPx,
            maxH, maxW, ownVideoView,
        ) {
            ThumbDragHandler(thumbLeftPx, thumbWPx, thumbTopPx, thumbHPx, maxH, maxW, ownVideoView, thumbDrag, thumbCorner, selfMain)
        }
        val thumbSem: SemanticsPropertyReceiver.() -> Unit = remember(selfIsMain, ownVideoView) {
            { thumbSemantics(selfIsMain, thumbCorner, ownVideoView, selfMain) }
        }
        // This box is sized to the thumbnail and drawn after the content, so it sits on top and
        // receives pointer input. pointerInput restarts its gesture block when the corner or the
        // box size changes.
        Box(
            Modifier.matchParentSize()
                .pointerInput(callThumbCorner(thumbCorner), maxW, maxH, block = thumbGestures)
                .testTag("call.thumb")
                .semantics(mergeDescendants = false, properties = thumbSem),
        )
    }
}

/*
 * Helpers for a call screen. Tap handlers turn button presses into calls on Stores or its call
 * object, and some also log through Diagnostics. Semantics builders label the thumbnail and the
 * minimize button for accessibility. Small functions place the draggable thumb and the controls
 * panel, record measured layout values, and pick a label and an icon for each audio output. All
 * shared UI state comes in as Compose MutableState holders, which these helpers read or write
 * directly.
 */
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
    thumbCorner: MutableIntState,
    view: View?,
    selfMain: MutableState<Boolean>,
) {
    contentDescription = L.t(if (showsPeer) "call.thumb.peer" else "call.thumb.self")
    // Exposes the thumb's stored corner as a plain decimal string, so corner 3 is announced as
    // "3".
    stateDescription = thumbCorner.intValue.toString()
    // The click is only handled while there is a video view behind the thumb.
    onClick {
        if (view != null) {
            selfMain.value = !selfMain.value
        }
        // The onClick lambda returns whether the action was handled, so without a view the click
        // counts as not performed and selfMain stays as it was.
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

/*
 * Shows a bottom sheet for picking a call's audio output and decides which VPN hint card, if any,
 * a call snapshot should show. The sheet lists every output, checks the one whose id matches the
 * current output, and only reports picks and dismissal through callbacks, so the caller owns
 * whether it stays open. vpnHintKind gates on call phase, then on the absence of competing call
 * states, then on the hint flags against per-call dismissal ids; vpnHintVisible reduces that
 * result to a boolean.
 */
/**
 * Picking a row does not close the sheet here; onPick and onClose are separate, so the caller must
 * hide it after a pick if that is wanted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AudioOutputSheet(
    outs: List<AudioOutput>,
    cur: AudioOutput?,
    onPick: (AudioOutput) -> Unit,
    onClose: () -> Unit,
) {
    val palette = LocalPalette.current
    // The sheet opens fully expanded instead of stopping at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("call.output.sheet"),
        sheetState = sheetState,
        containerColor = palette.bg,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            Text(
                L.t("call.output.title"),
                color = palette.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            for (o in outs) {
                // Selection is compared by id, so a different AudioOutput instance for the same
                // device still gets the check mark.
                val selected = o.id == cur?.id
                // All rows share one test tag, and merged semantics expose each row as a single
                // node carrying its selected state.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onPick(o) }
                        .padding(horizontal = 20.dp, vertical = 14.dp)
                        .testTag("call.output")
                        .semantics(mergeDescendants = true) { this.selected = selected },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Icon(outputIcon(o.kind), null, Modifier.size(24.dp), tint = palette.text)
                    Text(outputName(o), color = palette.text, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    if (selected) {
                        Icon(Icons.Filled.Check, null, Modifier.size(22.dp), tint = palette.accent)
                    }
                }
            }
        }
    }
}

/** Which VPN card, if any, to show during [c]. The audio and video cards are dismissed separately. */
fun vpnHintKind(c: CallSnapshot, dismissedFor: String?, videoDismissedFor: String? = null): VpnHintKind? {
    // Calls in any other phase never get a VPN card.
    if (c.phase == CallPhase.OUTGOING || c.phase == CallPhase.CONNECTING || c.phase == CallPhase.ACTIVE) {
        // A card is suppressed while any other condition is on screen: an audio problem, system
        // mic silencing, a paused camera on either side, hold on either side, or a pending video
        // offer.
        if (c.audioProblem == null && (!c.micSilencedBySystem) && !c.cameraPaused && !c.peerCameraPaused
            && !c.onHold && !c.peerOnHold && c.videoOffer == null) {
            // A video hint takes precedence; once dismissed, no card is shown for this call.
            if (c.vpnVideoHint) return if (videoDismissedFor != c.callId) VpnHintKind.VIDEO else null
            // Dismissal is remembered by call id, so with dismissedFor "a" and callId "b" the CALL
            // card still appears.
            if (c.vpnHint && dismissedFor != c.callId) return VpnHintKind.CALL
        }
    }
    return null
}

/**
 * Takes the same dismissal ids as vpnHintKind, so both always agree.
 */
fun vpnHintVisible(c: CallSnapshot, dismissedFor: String?, videoDismissedFor: String? = null): Boolean =
    vpnHintKind(c, dismissedFor, videoDismissedFor) != null

/*
 * Two call-screen overlay plates: a dismissible VPN hint and a red audio-problem warning. The VPN
 * plate asks vpnHintKind which hint applies, given the call and the call ids whose hints were
 * dismissed, and draws nothing when it returns null. Dismissed ids live in VpnHintMemory and in
 * local Compose state. A click updates both, so the plate hides at once and later compositions
 * start from the same ids. Both plates log to Diagnostics when a plate appears or its problem
 * changes, and use a polite live region.
 */
@Composable
internal fun VpnHintPlate(call: CallSnapshot, onVideo: Boolean, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    // remember has no keys, so VpnHintMemory is read only when this composable enters composition;
    // afterwards these states alone drive recomposition.
    val dismissedState = remember { mutableStateOf(VpnHintMemory.dismissedFor) }
    val videoDismissedState = remember { mutableStateOf(VpnHintMemory.videoDismissedFor) }
    // A null kind returns before the effect, so a hidden plate logs nothing.
    val kind = vpnHintKind(
        call,
        dismissedState.value,
        videoDismissedState.value,
    ) ?: return
    val callId = call.callId
    // Keyed on call id and kind, so "shown" is logged once per pair rather than on every
    // recomposition.
    LaunchedEffect(callId, kind) {
        Diagnostics.log(kind.key, "shown")
    }
    // Нажатие скрывает плашку для текущего звонка.
    val label = L.t(kind.key)
    // Over video, a translucent black backdrop with white text is used instead of palette colours.
    val textColor = if (onVideo) Color.White else palette.text
    val backdrop = if (onVideo) Color.Black.copy(alpha = 0.45f) else palette.glass
    Text(
        text = label,
        color = textColor,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(backdrop)
            .clickable {
                // The global memory is written before the state, so the next recomposition and any
                // later re-entry see the same dismissed id.
                VpnHintMemory.dismissedFor = call.callId
                dismissedState.value = call.callId
                // Only the VIDEO kind also records the video-specific dismissal; other kinds set
                // just the general one.
                if (kind == VpnHintKind.VIDEO) {
                    VpnHintMemory.videoDismissedFor = call.callId
                    videoDismissedState.value = call.callId
                }
                Diagnostics.log(kind.key, "dismissed")
            }
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag(kind.key)
            // Вежливая живая область: TalkBack объявляет плашку при её появлении.
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

/** Плашка про проблему со звуком в звонке. Показ логируется при каждой смене проблемы. */
@Composable
private fun AudioProblemPlate(pr: AudioProblem, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    // Any problem other than NO_OUTGOING falls through to the incoming key and, below, the
    // volume-off icon.
    val key = if (pr == AudioProblem.NO_OUTGOING)
        "call.audioProblem.noOutgoing" else "call.audioProblem.noIncoming"
    // Keyed on the problem, so a change from one problem to the other logs again.
    LaunchedEffect(pr) { Diagnostics.log("call.audioProblem", pr.name) }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(palette.error.copy(alpha = 0.92f))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag(key)
            // Иконка и текст озвучиваются одним узлом.
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no description because the merged node is announced through the text.
        Icon(
            if (pr == AudioProblem.NO_OUTGOING) Icons.Filled.MicOff else Icons.Filled.VolumeOff,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(20.dp),
        )
        Text(
            L.t(key),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/*
 * Renders one round call-control button with a one-line caption under it, with colors taken from
 * the shared palette. The on flag selects the filled look and video selects colors for drawing
 * over a video feed. Faded dims the whole control to half opacity.
 */
/**
 * The button and caption share one Column, so the tag and the faded alpha apply to both, while
 * onClick sits only on the 72 dp circle and a tap on the caption does nothing. Desc defaults to
 * label, so accessibility services read the caption text unless another description is passed.
 */
@Composable
private fun CallControl(
    icon: ImageVector,
    label: String,
    on: Boolean,
    video: Boolean,
    faded: Boolean = false,
    tag: String? = null,
    desc: String = label,
    /** Максимальная ширина подписи; null — без ограничения. */
    labelMaxWidth: Dp? = null,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // When tag is null, then() appends an empty Modifier, so the chain is unchanged and no test
    // tag is set.
    Column(
        modifier = Modifier
            .alpha(if (faded) 0.5f else 1f)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // Branch order matters: on and video together are checked first, so
                        // on=true, video=true gives white rather than p.text.
                        on && video -> Color.White
                        on -> p.text
                        // Only the plain off state, where neither on nor video is set, gets a
                        // visible 1 dp p.line border. Every other state uses a transparent border.
                        video -> Color.Black.copy(alpha = 0.35f)
                        else -> p.glass
                    },
                )
                .border(
                    1.dp,
                    if (!on && !video) p.line else Color.Transparent,
                    CircleShape,
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = desc,
                modifier = Modifier.size(28.dp),
                tint = when {
                    // The tint follows the same branch order as the background, so each state
                    // pairs an icon color with its fill. For example, on outside video draws a
                    // p.bg icon on a p.text circle.
                    on && video -> Color(0xFF1C262F)
                    on -> p.bg
                    video -> Color.White
                    else -> p.text
                },
            )
        }
        // Под кнопкой — подпись
        Spacer(Modifier.height(8.dp))
        // The caption is cut to one line with an ellipsis. Without labelMaxWidth it keeps its
        // natural width, so a long label widens the Column.
        Text(
            text = label,
            modifier = labelMaxWidth?.let { Modifier.widthIn(max = it) } ?: Modifier,
            color = if (video) Color.White else p.text,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/*
 * Renders the full-screen call UI from the call snapshot in the stores. It shows a header with a
 * minimize control and a status or duration line, the peer avatar that fades out once there is
 * remote video, the remote and local video views, and a bottom bar of call controls. Entering
 * composition tells the chat store that the call screen covers the chat; leaving composition clears
 * that again. During live video the controls hide on timers: a tap on the remote video toggles
 * them, and a tap on the bar restarts the timer. statusLine turns phase, video offer and end reason
 * into the localized header text.
 */
@Composable
internal fun CallScreen(stores: Stores) {
    // The snapshot is collected from the stores; with no call there is nothing to show.
    val call = stores.currentCall.collectAsState()
    // d is read once per composition, and every condition below derives from it, so the screen
    // reflects a new snapshot only when it recomposes.
    val d = call.value ?: return
    val peer = d.peer
    // Remote video counts only in a video call whose peer has the camera on.
    val remoteVideoEnabled = d.mediaType == MediaType.VIDEO && d.peerCameraOn
    // LaunchedEffect(Unit) starts once, replaces this value every 10 seconds while the screen
    // stays composed, and is cancelled when the screen leaves composition.
    var date by remember { mutableStateOf(Date()) }
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(10_000)
            date = Date()
        }
    }
    // True only for an active video call where the remote video is off or the video was
    // declined. statusLine checks a pending outgoing video offer before this flag, so that text
    // takes priority.
    val declined =
        d.mediaType == MediaType.VIDEO &&
        d.phase == CallPhase.ACTIVE &&
        (!remoteVideoEnabled || d.videoDeclined)
    // Controls start visible. hideJob holds at most one pending hide coroutine, because every new
    // schedule cancels the previous one first.
    val controlsVisibleState = remember { mutableStateOf(true) }
    var controlsVisible by controlsVisibleState
    val hideJob = remember { mutableStateOf<Job?>(null) }
    val scope_ = androidx.compose.runtime.rememberCoroutineScope()
    // The hide timers read this flag at the moment they fire, not when they are scheduled. It is
    // true only when the call is ACTIVE, the media is VIDEO and the local camera is on.
    val isVideoLiveNowState = remember {
        derivedStateOf {
            call.value?.let {
                it.phase == CallPhase.ACTIVE && it.mediaType == MediaType.VIDEO && it.cameraOn
            } == true
        }
    }
    val isVideoLiveNow by isVideoLiveNowState
    // Показать controls и перезапустить таймер скрытия.
    fun rescheduleHide() {
        // Unlike toggleControls, this always shows the controls. It starts the shorter 2000 ms
        // timer only during live video; otherwise it cancels any timer so the controls stay up.
        controlsVisible = true
        if (isVideoLiveNow) {
            scheduleHide(controlsVisibleState, hideJob, scope_, isVideoLiveNowState, 2000L)
        } else {
            hideJob.value?.cancel()
        }
    }

    // Back does not end the call. It only logs and sets callMinimized, leaving the call state as
    // it is.
    androidx.activity.compose.BackHandler {
        Diagnostics.log("call.minimize", "back")
        stores.setCallMinimized(true)
    }
    // Runs on first composition and again each time isVideoLiveNow flips. It schedules a hide only
    // when live video has just begun and the controls are showing.
    LaunchedEffect(isVideoLiveNow) {
        // На старте видеозвонка прячем controls через 3 сек
        if (isVideoLiveNow && controlsVisible) scheduleHide(controlsVisibleState, hideJob, scope_, isVideoLiveNowState, 3000L)
    }
    LaunchedEffect(isVideoLiveNow) {
        // Сбрасываем флаг скрытия при завершении звонка
        if (d.phase == CallPhase.ENDED) {
            // This effect runs only when isVideoLiveNow changes, so the phase check sees d as it
            // was at that moment.
            CallAutoHide.hiddenNow = false
        }
    }

    // Таймер активной длительности (sub-секундный тик — не пересоздаём Job каждую секунду)
    var elapsedMillis by remember { mutableStateOf(0L) }
    // The loop's condition reads the captured d, so the loop ends only when a change of phase or
    // connectedAt cancels and restarts the effect. While active, it writes elapsedMillis every 200
    // ms.
    LaunchedEffect(d.phase, d.connectedAt) {
        val since = d.connectedAt
        while (d.phase == CallPhase.ACTIVE && since != null) {
            elapsedMillis = System.currentTimeMillis() - since.time
            kotlinx.coroutines.delay(200)
        }
    }

    // Recomputed when d changes and on each tick of elapsedMillis. Example: connectedAt 65 s ago
    // gives duration(65.0). It is null when the call is not active or has no connectedAt, and then
    // the status line uses "00:00".
    val duration = remember(d, elapsedMillis) {
        val since = d.connectedAt
        if (d.phase != CallPhase.ACTIVE || since == null) null
        else Fmt.duration((System.currentTimeMillis() - since.time) / 1000.0)
    }
    val status = statusLine(d, declined, duration ?: "00:00")

    // These values drive streamHasVideo and the thumbnail badge, while the control buttons read
    // d.cameraOn and d.micMuted directly.
    val cameraOff = !d.cameraOn
    val micOff = d.micMuted

    // True only when remote video is enabled and cameraOff is false. It switches between avatar
    // and video, picks the text colour and decides whether drag-to-minimize is installed.
    val streamHasVideo = remoteVideoEnabled && !cameraOff

    var dragOffsetY by remember { mutableStateOf(0f) }
    // The threshold is converted with the current density; for example, 100 dp at density 3 is 300
    // px.
    val dragDismissThresholdPx = with(LocalDensity.current) { 100.dp.toPx() }

    // Нижняя граница заголовка в координатах корня.
    var headerBottom by remember { mutableFloatStateOf(0f) }
    // Writes the element's bottom edge in root coordinates into headerBottom on every layout pass.
    fun Modifier.headerEdge(): Modifier =
        then(Modifier.onGloballyPositioned { headerBottom = it.boundsInRoot().bottom })

    // Colours come from the current palette.
    val root = LocalPalette.current.bg
    val primary = LocalPalette.current.text
    // Which video fills the screen, where the thumbnail sits and the audio banner's height.
    val selfMain = remember { mutableStateOf(false) }
    val thumbDrag = remember { mutableStateOf(Offset.Zero) }
    val thumbCorner = remember { mutableIntStateOf(1) }
    val bannerHeight = remember { mutableIntStateOf(0) }
    val outputMenuOpen = remember { mutableStateOf(false) }
    val held by stores.heldCall.collectAsState()
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(root)
            .pointerInput(streamHasVideo) {
                // The block restarts when streamHasVideo changes, and the drag detector exists
                // only while there is no video. An upward drag is negative: with a 300 px
                // threshold, a total of -350 px minimizes, while -200 px just snaps back. The
                // offset resets to 0 in both cases and on cancel.
                if (!streamHasVideo) {
                    detectVerticalDragGestures(
                        onVerticalDrag = { change, drag ->
                            change.consume()
                            dragOffsetY += drag
                        },
                        onDragEnd = {
                            if (dragOffsetY < -dragDismissThresholdPx) {
                                stores.setCallMinimized(true)
                            }
                            dragOffsetY = 0f
                        },
                        onDragCancel = { dragOffsetY = 0f }
                    )
                }
            }
            .graphicsLayer {
                // Moves the whole screen with the finger during the drag.
                translationY = dragOffsetY
            }
    ) {
        // Сообщаем чату, что экран звонка активен
        LaunchedEffect(Unit) {
            stores.chat.setCallCoversChat(true)
        }
        // Paired with the effect above, so the chat receives true on entry and false on disposal.
        DisposableEffect(Unit) {
            onDispose {
                stores.chat.setCallCoversChat(false)
            }
        }

        LaunchedEffect(isVideoLiveNow, controlsVisible) {
            // Publishes whether the controls are hidden during live video; this is always false
            // once the phase is ENDED.
            CallAutoHide.hiddenNow = isVideoLiveNow && !controlsVisible && d.phase != CallPhase.ENDED
        }

        Column(Modifier.fillMaxSize()) {
            // Верх: кнопка сворачивания и заголовок.
            val minimizeButtonWorldPos = remember { mutableStateOf(Offset.Zero) }
            val nameBlockWorldPos = remember { mutableStateOf(Offset.Zero) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .callStatusBarsPadding()
                    .headerEdge()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    Modifier
                        .onGloballyPositioned { coords ->
                            val pos = coords.boundsInRoot().topLeft
                            minimizeButtonWorldPos.value = Offset(pos.x, pos.y)
                        }
                        .clip(CircleShape)
                        .background(root)
                        .clickable { minimizeCall(stores) }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("call.minimize"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.KeyboardArrowDown,
                        L.t("call.minimize"),
                        tint = primary,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(L.t("call.minimize"), color = primary)
                }

                Column(
                    Modifier
                        .onGloballyPositioned { coords ->
                            val pos = coords.boundsInRoot().topLeft
                            nameBlockWorldPos.value = Offset(pos.x, pos.y)
                        }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Cross-fades whenever the target string changes. While ACTIVE it shows
                    // duration and falls back to status only when duration is null, so a non-null
                    // duration hides the video-waiting or declined texts.
                    AnimatedContent(
                        targetState = if (d.phase == CallPhase.ACTIVE) {
                            duration ?: status
                        } else {
                            status
                        },
                        label = "call-status",
                    ) { text ->
                        Text(
                            text,
                            color = if (streamHasVideo) Color.White else primary,
                            fontSize = 17.sp,
                            maxLines = 1,
                        )
                    }
                }
            }

            // Аватар плавно сменяется видео собеседника
            AnimatedVisibility(
                !streamHasVideo,
                enter = fadeIn(), exit = fadeOut(), modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    AvatarView(peer, 120)
                    // The name line appears only when displayName is non-null and non-empty.
                    peer?.displayName?.takeIf { it.isNotEmpty() }?.let { name ->
                        Spacer(Modifier.height(8.dp))
                        Text(
                            name, fontSize = 28.sp,
                            textAlign = TextAlign.Center,
                            color = if (streamHasVideo) Color.White else primary
                        )
                    }
                    // Where the peer's video was: why it is gone.
                    if (d.mediaType == MediaType.VIDEO && !d.peerCameraOn) {
                        val key = if (d.peerCameraPaused) "call.peerCameraPaused" else "call.peerCameraOff"
                        Spacer(Modifier.height(12.dp))
                        Text(
                            L.t(key),
                            Modifier.clip(RoundedCornerShape(14.dp)).background(LocalPalette.current.glass)
                                .padding(horizontal = 14.dp, vertical = 8.dp).testTag(key)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            color = primary, fontSize = 14.sp, textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            if (remoteVideoEnabled) {
                // The factory runs once for each view, so a swap with the thumbnail builds a new node.
                val mainView = if (selfMain.value) stores.call.localVideoView() else stores.call.remoteVideoView()
                mainView?.let { v ->
                    key(v) {
                        AndroidView(
                            factory = { _ -> detachedFromParent(v) },
                            modifier = Modifier.fillMaxWidth().weight(1f).clickable {
                                toggleControls(controlsVisibleState, hideJob, scope_, isVideoLiveNowState)
                            },
                        )
                    }
                }
            }
            // Plates over the lower part: VPN hint, audio problem, hold, the peer's video offer.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                VpnHintPlate(d, onVideo = streamHasVideo)
                d.audioProblem?.let { pr ->
                    AudioProblemPlate(pr, Modifier.onSizeChanged { rememberControlsHeight(bannerHeight, it) })
                }
                if (d.micSilencedBySystem) HoldPill(L.t("call.micSilenced"))
                if (d.onHold) {
                    HoldPill(L.t("call.onHold"))
                    ResumeButton { resumeHeldCall(stores, d) }
                } else if (d.peerOnHold) {
                    HoldPill(L.t("call.peerOnHold"))
                }
                if (d.phase == CallPhase.ACTIVE && d.videoOffer == VideoOffer.INCOMING) {
                    Column(
                        Modifier.clip(RoundedCornerShape(14.dp)).background(LocalPalette.current.glass)
                            .padding(12.dp).testTag("call.videoOffer"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(L.f("call.videoOffer.title", d.peer.displayName), color = primary, fontSize = 15.sp, textAlign = TextAlign.Center)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                L.t("call.videoOffer.decline"),
                                Modifier.clip(CircleShape).clickable { declineVideoOffer(stores) }
                                    .padding(horizontal = 14.dp, vertical = 8.dp).testTag("call.videoOffer.decline"),
                                color = primary, fontSize = 16.sp,
                            )
                            Text(
                                L.t("call.videoOffer.accept"),
                                Modifier.clip(CircleShape).background(LocalPalette.current.accent)
                                    .clickable { acceptVideoOffer(stores) }
                                    .padding(horizontal = 14.dp, vertical = 8.dp).testTag("call.videoOffer.accept"),
                                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                if (d.phase == CallPhase.ACTIVE && d.mediaType == MediaType.VIDEO) {
                    Text(
                        L.t("call.toAudio"),
                        Modifier.clip(CircleShape).clickable { switchCallToAudio(d, stores) }
                            .padding(horizontal = 12.dp, vertical = 6.dp).testTag("call.toAudio"),
                        color = if (streamHasVideo) Color.White else primary, fontSize = 14.sp,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // A call kept on screen for a retry offers retry and close instead of the controls.
            if (held?.callId == d.callId) {
                Row(
                    Modifier.callNavigationBarsPadding().fillMaxWidth().padding(vertical = 24.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    Col(L.t("close"), Modifier.testTag("call.retryClose")) {
                        CallControl(Icons.Filled.CallEnd, L.t("close"), on = false, video = false) { closeHeldCall(stores) }
                    }
                    Col(L.t("retry"), Modifier.testTag("call.retry")) {
                        CallControl(Icons.Filled.Call, L.t("retry"), on = true, video = false) { retryHeldCall(stores, d) }
                    }
                }
            }
            // Controls
            AnimatedVisibility(
                visible = controlsVisible && held?.callId != d.callId,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
            Row(
                Modifier.navigationBarsPadding().fillMaxWidth().padding(top = 24.dp, bottom = 24.dp)
                    .pointerInput(controlsVisible, isVideoLiveNow) {
                        detectTapGestures(
                            onTap = { rescheduleHide() }
                        )
                    },
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically
            ) {
                // An incoming call shows only reject and accept; every other phase shows
                // microphone, camera, flip and end.
                if (d.phase == CallPhase.INCOMING) {
                    Col(L.t("call.decline"), Modifier.testTag("call.reject")) {
                        CallControl(Icons.Filled.CallEnd, L.t("call.decline"), on = false, video = streamHasVideo) {
                            rejectIncomingCall(stores)
                        }
                    }
                    Col(L.t("call.accept"), Modifier.testTag("call.accept")) {
                        CallControl(Icons.Filled.Call, L.t("call.accept"), on = true, video = streamHasVideo) {
                            acceptIncomingCall(stores)
                        }
                    }
                } else {
                    Col(L.t("call.mic"), Modifier.testTag("call.mic")) {
                        // Icon and look follow d.micMuted alone.
                        CallControl(
                            if (d.micMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                            L.t("call.mic"), on = d.micMuted, video = streamHasVideo,
                        ) {
                            toggleMic(stores, d)
                        }
                    }
                    Col(L.t("call.speaker"), Modifier.testTag("call.speaker")) {
                        Box {
                            CallControl(Icons.Filled.VolumeUp, L.t("call.speaker"), on = d.speakerOn, video = streamHasVideo) {
                                setMenuOpen(outputMenuOpen, true)
                            }
                            // Outputs the core reports get the sheet; without them, the earpiece/speaker menu.
                            if (d.audioOutputs.isEmpty()) {
                                DropdownMenu(outputMenuOpen.value, { setMenuOpen(outputMenuOpen, false) }) {
                                    SpeakerMenuItems(stores, outputMenuOpen)
                                }
                            }
                        }
                    }
                    if (d.mediaType == MediaType.VIDEO) {
                        Col(L.t("call.camera"), Modifier.testTag("call.camera")) {
                            CallControl(
                                if (d.cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                                L.t("call.camera"), on = d.cameraOn, video = streamHasVideo,
                            ) {
                                toggleCamera(stores, d)
                            }
                        }
                        Col(L.t("call.flip"), Modifier.testTag("call.flipCamera")) {
                            CallControl(Icons.Filled.Cameraswitch, L.t("call.flip"), on = false, video = streamHasVideo) {
                                stores.call.switchCamera()
                            }
                        }
                    } else {
                        Col(L.t("call.requestVideo"), Modifier.testTag("call.requestVideo")) {
                            CallControl(Icons.Filled.Videocam, L.t("call.requestVideo"), on = false, video = false,
                                faded = d.phase != CallPhase.ACTIVE, labelMaxWidth = 80.dp) {
                                when (d.phase) {
                                    CallPhase.ACTIVE -> requestVideo(stores)
                                    CallPhase.RECONNECTING -> refuseVideoWhileReconnecting()
                                    else -> ignoreTap()
                                }
                            }
                        }
                    }
                    Col(L.t("call.end"), Modifier.testTag("call.end")) {
                        CallControl(Icons.Filled.CallEnd, L.t("call.end"), on = false, video = streamHasVideo) {
                            hangUp(d, stores)
                        }
                    }
                }
            }
            } // AnimatedVisibility controlsVisible
        }
        // The other video as a draggable thumbnail: own camera, or the peer's while swapped.
        if (remoteVideoEnabled && d.phase == CallPhase.ACTIVE) {
            callScreenBoxContent(
                d, bannerHeight, thumbCorner, streamHasVideo, thumbDrag,
                if (d.cameraOn) stores.call.localVideoView() else null, selfMain.value, stores.call.remoteVideoView(), selfMain,
            )
        }
        if (outputMenuOpen.value && d.audioOutputs.isNotEmpty()) {
            AudioOutputSheet(d.audioOutputs, d.audioOutput, { pickAudioOutput(stores, outputMenuOpen, it) }) {
                setMenuOpen(outputMenuOpen, false)
            }
        }
    }
}

// Cancels any pending timer, then launches a delay on the given scope. When the delay ends, the
// controls hide only if video is still live, so a call that has dropped out of live video keeps
// its controls. Example: scheduleHide(3000) at t=0 followed by rescheduleHide at t=1000 hides the
// controls at t=3000.
private fun scheduleHide(
    controlsVisible: MutableState<Boolean>,
    hideJob: MutableState<Job?>,
    scope: CoroutineScope,
    isVideoLiveNow: State<Boolean>,
    afterMs: Long,
) {
    hideJob.value?.cancel()
    hideJob.value = scope.launch {
        kotlinx.coroutines.delay(afterMs)
        if (isVideoLiveNow.value) controlsVisible.value = false
    }
}

// Нажатие на видео: скрыть controls или показать их с таймером скрытия.
internal fun toggleControls(
    controlsVisible: MutableState<Boolean>,
    hideJob: MutableState<Job?>,
    scope: CoroutineScope,
    isVideoLiveNow: State<Boolean>,
) {
    // Hiding cancels the pending job so a stale timer cannot fire later; showing starts a
    // fresh 3000 ms countdown.
    if (controlsVisible.value) {
        controlsVisible.value = false
        hideJob.value?.cancel()
    } else {
        controlsVisible.value = true
        scheduleHide(controlsVisible, hideJob, scope, isVideoLiveNow, 3000L)
    }
}

@Composable
private fun Col(label: String, navMod: Modifier, content: @Composable () -> Unit) {
    // Stacks content centred horizontally and applies navMod to the column.
    Column(navMod, horizontalAlignment = Alignment.CenterHorizontally) { content() }
}

/**
 * The order of checks sets priority. An outgoing video offer in ACTIVE wins, then declined, then
 * per-phase text. Example: ACTIVE audio with duration "01:05" gives the audio label followed by "
 * · 01:05".
 */
private fun statusLine(d: CallSnapshot, declined: Boolean, duration: String): String = when {
    d.phase == CallPhase.ACTIVE && d.videoOffer == VideoOffer.OUTGOING ->
        L.t("call.videoWaiting")
    d.phase == CallPhase.ACTIVE && declined -> L.t("call.videoDeclined")
    else -> {
        // INCOMING puts the media label after the title in lower case, while OUTGOING puts it
        // first.
        val media = L.t(if (d.mediaType == MediaType.VIDEO) "call.video" else "call.audio")
        when (d.phase) {
            CallPhase.OUTGOING -> "$media · ${L.t("call.calling")}"
            CallPhase.INCOMING -> "${L.t("call.incomingTitle")} · ${media.lowercase()}"
            CallPhase.CONNECTING -> L.t("call.connecting")
            CallPhase.ACTIVE -> "$media · $duration"
            CallPhase.RECONNECTING -> L.t("call.reconnecting")
            // A non-null endDetail, formatted by CallText.detail, overrides the reason mapping.
            // Reasons not listed fall back to the generic ended text.
            CallPhase.ENDED -> d.endDetail?.let(CallText::detail) ?: when (d.endReason) {
                CallEndReason.REJECTED -> L.t("call.rejected")
                CallEndReason.BUSY -> L.t("call.busy")
                CallEndReason.NO_ANSWER -> L.t("call.noAnswer")
                CallEndReason.UNAVAILABLE -> L.t("call.unavailable")
                CallEndReason.CALLEE_NO_CALLS -> L.t("call.calleeNoCalls")
                CallEndReason.FAILED -> L.t("call.failed")
                CallEndReason.CANCELLED -> L.t("call.cancelled")
                else -> L.t("call.ended")
            }
        }
    }
}
