/*
 * Jumps the list to the row at ri + lead, then uses the fresh layout to slide that row down toward
 * the viewport bottom.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

// Прокрутка к строке с учётом lead-смещения, затем плавный сдвиг на 90% зазора
// между концом элемента и нижним краем viewport'а.
class ScrollToItemAction(
    private val listState: LazyListState,
    private val ri: Int,
    private val lead: Int,
) {
    suspend operator fun invoke() {
        listState.scrollToItem(ri + lead)
        val li = listState.layoutInfo
        val bi = li.visibleItemsInfo.firstOrNull { it.index == ri + lead }
        // If the row is not among the visible items after the jump, only the jump happens.
        if (bi != null) {
            // For example, a viewport of 0..1000 and an item of size 300 at offset 0 give extra
            // 700, so the list scrolls by -630.
            val extra = (li.viewportEndOffset - li.viewportStartOffset) - bi.size - bi.offset
            listState.animateScrollBy(-extra.toFloat() * 0.9f)
        }
    }
}
