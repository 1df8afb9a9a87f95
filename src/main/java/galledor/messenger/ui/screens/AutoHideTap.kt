/*
 * Waits on the Initial pass for one press and its release, consuming both so that later handlers
 * do not receive them, then calls onTap.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Тап, перехватываемый на проходе Initial раньше обычных обработчиков.
 *
 * Нажатие и отпускание потребляются; при отмене жеста onTap не вызывается.
 */
internal suspend fun AwaitPointerEventScope.awaitAutoHideTap(
    onTap: () -> Unit,
) {
    val down = awaitFirstDown(
        requireUnconsumed = false,
        pass = PointerEventPass.Initial,
    )
    down.consume()
    // The result is null when the gesture is cancelled, for example when the pointer leaves the
    // bounds. In that case nothing is consumed and onTap is skipped.
    val up = waitForUpOrCancellation(PointerEventPass.Initial)
    up?.consume()
    if (up != null) onTap()
}
