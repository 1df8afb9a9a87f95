/*
 * Turns one press on the microphone button into exactly one outcome callback per gesture, with
 * move() streamed while holding. Until the hold delay passes, each pointer wait is bounded by the
 * time left; when a wait times out, begin() starts the hold. Offsets are measured from the first
 * touch point. Two flags, isHolding and inLock, carry state through the loop, and release picks
 * the final callback from the last offset and the tracked velocity.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

// Press-and-hold microphone gesture: follows a pointer from the first touch,
// decides between tap, hold, slide-to-cancel and slide-to-lock, and reports
// the outcome through the supplied callbacks.

/** Жест удержания микрофона: tap → onTap, long-press → запись, drag ↑ → lock, drag ← → отмена. */
suspend fun PointerInputScope.micGesture(
    onTap: () -> Unit,
    begin: () -> Boolean,
    move: (dx: Float, dy: Float) -> Unit,
    lock: () -> Unit,
    cancel: (via: String) -> Unit,
    finish: () -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val downTime = System.currentTimeMillis()
        val velocityTracker = VelocityTracker()
        velocityTracker.addPosition(down.uptimeMillis, down.position)
        val longPressMs = 190L
        val lockThresholdPx = 110.dp.toPx()
        val cancelReleaseLockPx = 60.dp.toPx() // смещение ↑ при отпускании, дающее lock
        val swipeCancelThresholdPx = 150.dp.toPx()
        val swipeCancelReleaseLockPx = 100.dp.toPx() // смещение ← при отпускании, дающее отмену
        val flingVelocity = 400.dp.toPx()

        var isHolding = false
        var inLock = false // жест уже обработан: lock, отмена или запись не началась
        var finalDx = 0f
        var finalDy = 0f

        while (true) {
            val elapsed = System.currentTimeMillis() - downTime
            // Before holding, the wait covers only the time left to 190 ms; for example, at 150 ms
            // elapsed it waits 40 ms. The wait is never below 1 ms, and after the hold starts
            // there is no limit.
            val timeout = if (isHolding) Long.MAX_VALUE
                else (longPressMs - elapsed).coerceAtLeast(1L)
            val event = withTimeoutOrNull(timeout) { awaitPointerEvent() }

            if (event == null) {
                // Tick — пора стартовать hold (если ещё не).
                if (!isHolding) {
                    val ok = begin()
                    // A refused begin sets inLock, so a later release does not count as a tap.
                    if (ok) isHolding = true else inLock = true
                }
                continue
            }

            // Only the first pointer's change is followed.
            val change = event.changes.first()
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            val dx = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            finalDx = dx; finalDy = dy

            // Drag-up → lock. Drag-left → cancel.
            if (isHolding && !inLock) {
                move(dx, dy)
                // Each check needs its axis to dominate: dx = -30 px with dy = -120 dp locks, but
                // the same dy with dx = -200 dp does not.
                if (abs(dy) > abs(dx) && dy < -lockThresholdPx) {
                    lock()
                    inLock = true
                } else if (abs(dx) > abs(dy) && dx < -swipeCancelThresholdPx) {
                    cancel("slide")
                    inLock = true
                }
            }

            change.consume()
            if (change.changedToUp() || !change.pressed) {
                if (!isHolding) {
                    // A tap allows less than 20 raw pixels of drift on each axis.
                    if (!inLock && abs(finalDx) < 20f && abs(finalDy) < 20f) onTap()
                    return@awaitEachGesture
                }
                // After a mid-drag lock or cancel, releasing the pointer fires no further
                // callback.
                if (inLock) return@awaitEachGesture
                val velocity = velocityTracker.calculateVelocity()
                // On release the thresholds are lower than during the drag, and a fling also
                // counts. For example, dy = -40 dp with velocity.y = -500 dp/s locks, since it
                // exceeds the 400 dp/s fling speed.
                when {
                    abs(finalDy) > abs(finalDx) && finalDy < 0 &&
                        (finalDy < -cancelReleaseLockPx || velocity.y < -flingVelocity) -> lock()
                    abs(finalDx) > abs(finalDy) && finalDx < 0 &&
                        (finalDx < -swipeCancelReleaseLockPx || velocity.x < -flingVelocity) ->
                        cancel("release")
                    else -> finish()
                }
                return@awaitEachGesture
            }
        }
    }
}
