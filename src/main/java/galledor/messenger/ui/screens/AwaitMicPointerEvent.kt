/*
 * Suspends until the next pointer event in this scope and returns it unchanged.
 */
package galledor.messenger.ui.screens

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

private suspend fun AwaitPointerEventScope.awaitMicPointerEvent(): PointerEvent = awaitPointerEvent()
