/*
 * Names a feed position: either Bottom, or a Row given by key and off.
 *
 * Decides where a lazy feed opens and records where it is reading. feedStart turns a saved key and
 * offset into a FeedStart scroll target, shifting the key's index by lead and falling back to the
 * bottom. feedPlaceNow reads a LazyListState and hands index, offset and visible keys to
 * feedPlaceOf, which classifies them as Bottom, a known Row, or no place.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Where the feed is reading: either the list foot, or a row identified by its key and scroll offset.
 */
internal sealed interface FeedPlace {
    /** the list foot */
    data object Bottom : FeedPlace
    /**
     * A row by its key and the pixel offset scrolled into it.
     */
    data class Row(val key: String, val off: Int) : FeedPlace
}

internal const val FEED_REVEAL_LIMIT_MS = 1500L

/**
 * Where to open the feed: the bottom when nothing was saved, no place yet while rows are not [ready],
 * the saved row when it is still present, and otherwise the bottom with the saved id in [FeedStart.lost].
 */
internal fun feedStart(
    saved: Pair<String, Int>?,
    ready: Boolean,
    rowIndexByKey: Map<String?, Int>,
    lead: Int,
): FeedStart = when {
    saved == null -> FeedStart(0, 0, FeedPlace.Bottom, null)
    // A saved place exists but the rows are not ready, so place stays null instead of falling back
    // to the bottom and dropping the saved key.
    !ready -> FeedStart(0, 0, null, null)
    else -> rowIndexByKey[saved.first]?.let { FeedStart(lead + it, saved.second, FeedPlace.Row(saved.first, saved.second), null) }
        ?: FeedStart(0, 0, FeedPlace.Bottom, saved.first)
}

/** Layout-free core of [feedPlaceNow]; an empty [visible] yields no place. */
internal fun feedPlaceOf(
    first: Int,
    off: Int,
    visible: List<Pair<Int, Any?>>,
    lead: Int,
    farPx: Float,
    known: (String) -> Boolean,
): FeedPlace? {
    if (visible.isEmpty()) return null
    // anything before the first row, or on it within farPx, counts as the bottom
    if (!(first < lead || (first == lead && off <= farPx))) {
        // A first index missing from visible, or a key that is not a String, yields no place.
        val k = visible.firstOrNull { it.first == first }?.second as? String ?: return null
        return if (known(k)) FeedPlace.Row(k, off) else null
    }
    return FeedPlace.Bottom
}

/**
 * Captures where the feed is reading. With [loseRows] the visible rows are ignored, so no place is reported.
 */
internal fun feedPlaceNow(
    listState: LazyListState,
    lead: Int,
    farPx: Float,
    loseRows: Boolean = false,
    known: (String) -> Boolean,
): FeedPlace? = feedPlaceOf(
    listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset,
    if (loseRows) emptyList() else listState.layoutInfo.visibleItemsInfo.map { it.index to it.key }, lead, farPx, known,
)
