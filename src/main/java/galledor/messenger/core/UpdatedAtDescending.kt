/*
 * Orders stored conversations so the newest-updated come first.
 */
package galledor.messenger.core

import kotlin.comparisons.compareValues

/**
 * Most-recently-updated [StoredConversation] first.
 *
 * The arguments are swapped when comparing `updatedAt`, so a larger value sorts to the front of the list.
 */
internal class UpdatedAtDescending : Comparator<StoredConversation> {
    /**
     * For example, updatedAt 5 against 3 gives compareValues(3, 5) < 0, so 5 sorts first.
     */
    override fun compare(a: StoredConversation, b: StoredConversation): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
