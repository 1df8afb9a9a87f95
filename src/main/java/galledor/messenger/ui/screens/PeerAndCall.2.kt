/*
 * Places and fills the draggable picture-in-picture thumbnail on the call screen. Its default
 * position comes from the stored corner in audioWarningsShown, the screen size and the height
 * taken by the audio banner and call controls. The content is one of three things: a paused-camera
 * label, the local video view or avatar, or peerVideoView. An empty overlay box drawn last, over
 * the content, holds the gesture handler, test tag and semantics. The offset, gesture and
 * semantics helpers all share thumbOffset and the mutable state passed in.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.L

// Call screen video thumbnail: its position, its content and the pointer/semantics overlay on top of it.
@Composable
private fun BoxWithConstraintsScope.callScreenBoxContent(
    snap: CallSnapshot,
    audioWarnings: MutableIntState,
    audioWarningsShown: MutableIntState,
    showPeerVideo: Boolean,
    localVideoEnabled: MutableState<Boolean>,
    peerVideoView: View?,
    localVideoLive: Boolean,
    localVideoView: View?,
    thumbOffset: MutableState<Offset?>,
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
        if (callThumbCorner(audioWarningsShown) % 2 == 0) {
            audioBannerHeightPx(audioWarnings) + with(density) { 8.dp.toPx() }
        } else {
            0f
        }
    } else {
        audioBannerHeightPx(audioWarnings) + with(density) { 22.dp.toPx() }
    }
    // Distance from the bottom edge reserved for the call controls. It is 16dp in landscape, and
    // in portrait 290dp with peer video or 310dp without.
    val controlsTop = audioWarningExtra +
        with(density) { (if (isLandscapeCall) 16.dp else if (showPeerVideo) 290.dp else 310.dp).toPx() }
    // Odd corner values place the thumbnail on the right, values of 2 and above at the bottom.
    val defaultThumbLeftPx = if (callThumbCorner(audioWarningsShown) % 2 != 0) {
        // Example: width 1080px at density 3 gives 1080 − 48 − 330 = 702px.
        maxW - thumbPadPx - thumbWPx
    } else {
        thumbPadPx
    }
    val defaultThumbTopPx = if (callThumbCorner(audioWarningsShown) / 2 != 0) {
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
    val thumbLeftPx = defaultThumbLeftPx
    val thumbTopPx = defaultThumbTopPx

    // The lambda form of offset is read during layout. It is remembered per computed position, so
    // the same function is reused while the position is unchanged.
    val thumbOffsetFn: Density.() -> IntOffset = remember(thumbLeftPx, thumbTopPx) {
        { callScreenOffset(thumbLeftPx, thumbTopPx, localVideoEnabled, this) }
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
        // With no peerVideoView, only the paused-camera label is shown.
        if (peerVideoView == null) {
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
        } else if (localVideoLive) {
            if (localVideoView != null) {
                // Separate keys give each video branch its own composition identity, so the two
                // AndroidView nodes are not shared between branches.
                key("thumb-peer") {
                    val pipLv = localVideoView
                    // The factory lambda is remembered per view instance.
                    val lvFactory = remember(pipLv) {
                        { ctx: Context -> callScreenThumbPeerFactory(pipLv, ctx) }
                    }
                    AndroidView(factory = lvFactory, modifier = Modifier.fillMaxSize())
                }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Falls back to the peer's avatar at size 56 when the local video view is not
                    // yet available.
                    AvatarView(snap.peer, 56)
                }
            }
        } else {
            key("thumb-self") {
                val sv = peerVideoView
                val svFactory = remember(sv) {
                    { ctx: Context -> callScreenThumbSelfFactory(sv, ctx) }
                }
                AndroidView(factory = svFactory, modifier = Modifier.fillMaxSize())
            }
        }
        // Pointer handler, rebuilt only when the thumbnail's layout values or the self view change.
        val thumbGestures = remember(
            thumbLeftPx, thumbWPx, thumbTopPx, thumbHPx,
            maxH, maxW, peerVideoView,
        ) {
            callScreenThumbHandler(thumbLeftPx, thumbWPx, thumbTopPx, thumbHPx, maxH, maxW, peerVideoView, localVideoEnabled, audioWarningsShown, thumbOffset)
        }
        val thumbSem: SemanticsPropertyReceiver.() -> Unit = remember(localVideoLive, peerVideoView) {
            { callScreenSemantics(localVideoLive, audioWarningsShown, peerVideoView, thumbOffset, this) }
        }
        // This box is sized to the thumbnail and drawn after the content, so it sits on top and
        // receives pointer input. pointerInput restarts its gesture block when the corner or the
        // box size changes.
        Box(
            Modifier.matchParentSize()
                .pointerInput(callThumbCorner(audioWarningsShown), maxW, maxH, block = thumbGestures)
                .testTag("call.thumb")
                .semantics(mergeDescendants = false, properties = thumbSem),
        )
    }
}
