/*
 * Orders search hits newest first by sentAt time, since b is compared before a; a hit with a null
 * sentAt throws.
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.SearchHit

internal class SentAtDescendingComparator<T> : Comparator<SearchHit> {
    override fun compare(
        a: SearchHit,
        b: SearchHit,
    ): Int = compareValues(b.sentAt!!.time, a.sentAt!!.time)
}
