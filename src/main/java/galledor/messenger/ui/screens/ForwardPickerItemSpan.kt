/*
 * Turns an item-based span function into the grid's index-based span callback, passing the scope
 * through unchanged.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * The items list must cover every index the grid asks for; otherwise the lookup throws.
 */
internal class ForwardPickerItemSpan(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<ForwardPickerTarget>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
