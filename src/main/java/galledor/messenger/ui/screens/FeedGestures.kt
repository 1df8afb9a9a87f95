/*
 * Detects a rightward horizontal swipe that starts away from the left system-gesture edge and
 * calls onBack with the touch's starting x in root coordinates. On each composition, the system
 * gesture insets are copied into zones. onGloballyPositioned keeps the node's left offset and the
 * root width, so local touch positions can be compared with those insets. Each gesture is watched
 * in the Initial pass, so it sees pointer changes before child content and can consume them once
 * committed. Along the way it records in zones whether the touch began in a left or right edge
 * zone and whether the motion turned horizontal.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import galledor.messenger.ui.Diagnostics
import kotlin.math.abs
import kotlin.math.max

/**
 * Distance in dp that a committed swipe must travel to the right to trigger back.
 */
internal const val BACK_SWIPE_DP = 60f

/**
 * Alternative trigger: horizontal release velocity in dp per second, so a short, fast fling also
 * counts.
 */
internal const val BACK_SWIPE_VELOCITY_DP = 500f

@Composable
internal fun Modifier.feedBackSwipe(
    zones: FeedGestureZones,
    enabled: Boolean,
    onBack: (Int) -> Unit,
): Modifier {
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val gestureInsets = WindowInsets.systemGestures
    zones.leftPx = gestureInsets.getLeft(density, direction).toFloat()
    zones.rightPx = gestureInsets.getRight(density, direction).toFloat()
    val rootLeftPx = remember { mutableFloatStateOf(0f) }
    val rootRightPx = remember { mutableFloatStateOf(0f) }
    val enabledState = rememberUpdatedState(enabled)
    val onBackState = rememberUpdatedState(onBack)
    val triggerPx = with(density) { BACK_SWIPE_DP.dp.toPx() }
    val velPx = with(density) { BACK_SWIPE_VELOCITY_DP.dp.toPx() }
    return this
        .onGloballyPositioned { coordinates ->
            rootLeftPx.floatValue = coordinates.boundsInRoot().left
            // This stores the root's width, which is used below as the screen width for the right
            // edge zone.
            rootRightPx.floatValue = coordinates.findRootCoordinates().size.width.toFloat()
        }
        .pointerInput(Unit) {
            val slop = viewConfiguration.touchSlop
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // Converts the local down position to root coordinates so it can be compared with
                // the inset widths.
                val x = rootLeftPx.floatValue + down.position.x
                val screenW = rootRightPx.floatValue
                // Стартовал ли жест в системной зоне жестов у левого/правого края (в координатах корня).
                zones.startLeft = x < zones.leftPx
                // A root width of zero, as before the first layout, never counts as a right-edge
                // start.
                zones.startRight = screenW > 0f && x > screenW - zones.rightPx
                zones.horizontal = false
                // Разрешение фиксируется на момент касания.
                val enabledAtDown = enabledState.value
                val vt = VelocityTracker()
                vt.addPointerInputChange(down)
                var accDx = 0f
                var accDy = 0f
                var backSwipe = false
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    // Второй палец отменяет жест.
                    val pressed = ev.changes.count { it.pressed || it.changedToUp() }
                    if (pressed > 1) return@awaitEachGesture
                    val change = ev.changes.find { it.id == down.id } ?: return@awaitEachGesture
                    vt.addPointerInputChange(change)
                    accDx += change.positionChange().x
                    accDy += change.positionChange().y
                    if (!backSwipe && max(abs(accDx), abs(accDy)) >= slop) {
                        // Horizontal means dx is more than 1.5 times dy: dx 30 with dy 15 passes
                        // (30 > 22.5), while dx 30 with dy 25 does not.
                        val horiz = abs(accDx) > abs(accDy) * 1.5f
                        if (horiz) zones.horizontal = true
                        // Назад — только горизонтальный свайп вправо, начатый не у левого края.
                        if (!horiz || !(accDx > 0f) || zones.startLeft || !enabledAtDown) return@awaitEachGesture
                        backSwipe = true
                    }
                    // Consuming every change once committed keeps children from scrolling along
                    // with the swipe.
                    if (backSwipe) change.consume()
                    if (change.changedToUp() || !change.pressed) {
                        // enabled must hold both at touch down and again at release.
                        if (backSwipe && enabledState.value) {
                            val v = vt.calculateVelocity()
                            // At density 2 the thresholds are 120 px and 1000 px/s, and either one
                            // suffices as long as net dx still exceeds |dy|.
                            if (accDx > abs(accDy) && (accDx > triggerPx || v.x > velPx)) {
                                onBackState.value(x.toInt())
                            } else {
                                Diagnostics.log("chat.edgeBack", "ended short dx=${accDx.toInt()} dy=${accDy.toInt()} vx=${v.x.toInt()} x0=${x.toInt()}")
                            }
                        }
                        return@awaitEachGesture
                    }
                }
            }
        }
}
