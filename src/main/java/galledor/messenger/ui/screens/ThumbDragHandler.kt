/*
 * Tracks one pointer per gesture on a thumbnail. Movement past the touch slop drags it through the
 * shared offset, and on release it snaps to the screen quadrant holding its centre, stored as a
 * corner index. A short tap instead flips selfMain, but only when local is present. Both outcomes
 * are logged through Diagnostics.
 */
package galledor.messenger.ui.screens

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import galledor.messenger.ui.Diagnostics

internal class ThumbDragHandler(
    private val baseX: Float,
    private val w: Float,
    private val baseY: Float,
    private val h: Float,
    private val maxH: Float,
    private val maxW: Float,
    private val local: View?,
    private val thumbDrag: MutableState<Offset>,
    private val thumbCorner: MutableIntState,
    private val selfMain: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            // The down is accepted even when already consumed and is then consumed here, so the
            // thumbnail claims the gesture from handlers beneath it.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            var total = Offset.Zero
            var dragging = false
            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer is missing from an event, the loop ends without consuming
                // anything.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) {
                    change.consume()
                    break
                }
                val delta = change.position - change.previousPosition
                total += delta
                // The slop is measured on total movement since the down, and once crossed,
                // dragging never resets. Movement before the crossing is not added to thumbDrag.
                if (!dragging && total.getDistance() > touchSlop) dragging = true
                if (dragging) {
                    thumbDrag.value = thumbDrag.value + delta
                    change.consume()
                }
            }
            if (dragging) {
                val centerX = baseX + thumbDrag.value.x + w / 2f
                val centerY = baseY + thumbDrag.value.y + h / 2f
                // Row adds 0 or 2 and column adds 0 or 1, giving corners 0 to 3. With maxW 1000,
                // maxH 2000, baseX 700, w 200, baseY 1600, h 300 and a drag of (-500, 0), the
                // centre is (300, 1750), so the corner is 2 + 0 = 2.
                val col = if (centerX < maxW / 2f) 0 else 1
                val row = if (centerY < maxH / 2f) 0 else 2
                thumbCorner.intValue = row + col
                thumbDrag.value = Offset.Zero
                Diagnostics.log("call.thumb.corner", thumbCorner.intValue.toString())
            } else if (local != null) {
                selfMain.value = !selfMain.value
                Diagnostics.log("call.thumb.swap", if (selfMain.value) "self-main" else "peer-main")
            }
        }
    }
}
