/*
 * Sorts peers by display name, comparing lowercased copies so letter case is ignored.
 */
package galledor.messenger.ui

internal class DisplayNameComparator : Comparator<PeerRef> {
    override fun compare(a: PeerRef, b: PeerRef): Int =
        compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
