/*
 * Adapts a wallpaper-based span lambda to an index-based one by looking up the wallpaper in items.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import galledor.messenger.ui.Wallpaper

private class WallpapersGridSpan(
    private val span: (LazyGridItemSpanScope.(Wallpaper) -> GridItemSpan),
    private val items: List<Wallpaper>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's scope is passed on as the lambda's receiver; an index outside items throws.
     */
    override fun invoke(parentScope: LazyGridItemSpanScope, element: Int) =
        span(parentScope, items[element])
}
