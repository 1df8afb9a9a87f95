/*
 * Suspends while animating the given lazy list back to item zero.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToStart(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
