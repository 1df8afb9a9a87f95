/*
 * Handles one touch gesture, from the first down until every pointer has lifted, and updates the
 * shared scale and offset states. Two-finger pinches zoom around the centroid of the fingers. Once
 * the image is zoomed in, drags pan it. Each new offset passes through zoomableImageClamp before
 * it is stored.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

/**
 * Жесты зума: щипок двумя пальцами и перетаскивание при увеличении.
 */
internal suspend fun AwaitPointerEventScope.zoomableImageGestures(
    scale: MutableFloatState,
    box: MutableState<IntSize>,
    off: MutableState<Offset>,
) {
    // Starts even if another handler has already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val e = awaitPointerEvent()
        val twoFingers = e.changes.count { it.pressed } > 1
        // The 1.01 margin means that a one-finger drag at scale 1 is ignored and left unconsumed.
        if (twoFingers || scale.floatValue > 1.01f) {
            val zoom = e.calculateZoom()
            val pan = e.calculatePan()
            // Zoom is kept between 1x and 6x.
            val new = (scale.floatValue * zoom).coerceIn(1f, 6f)
            // Uses the previous pointer positions. If the centroid is unspecified, zooming is
            // centred on the box.
            val focal = e.calculateCentroid(useCurrent = false)
            val cBox = box.value
            val fc = if (focal.isSpecified) focal - Offset(cBox.width / 2f, cBox.height / 2f) else Offset.Zero
            // Keeps the focal point fixed while scaling. For example, with fc = (100, 0), an
            // offset of 0 and a scale going from 1 to 2, the result is 100 − 100·2 = −100, then
            // the pan is added.
            val noff = fc - (fc - off.value) * (new / scale.floatValue) + pan
            off.value = box.zoomableImageClamp(noff, new)
            scale.floatValue = new
            // Consumes the moved changes so that outer handlers do not also react to the pinch or
            // pan.
            e.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (e.changes.any { it.pressed })
}

/**
 * Bounds a pan so the picture, at scale [s], never leaves the box: it may overflow by
 * box×(s−1), split across both sides.
 */
internal fun MutableState<IntSize>.zoomableImageClamp(o: Offset, s: Float): Offset {
    val maxX = value.width * (s - 1f) / 2f
    val maxY = value.height * (s - 1f) / 2f
    return Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
}
