/*
 * Draws one row of the contacts list for an inactive contact: a faded avatar and the display name
 * in the palette's secondary color, followed by an inset separator. The class keeps the contact
 * list and palette, and its invoke, an extension on LazyItemScope, is meant to be called from a
 * lazy list's item block with the row's index.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.TG

// MARK: - Contacts

/** Item content for an inactive contact in the contacts list. */
class ContactsListItem(
    private val items: List<PeerRef>,
    private val p: Palette,
) {

    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie in 0 until items.size, otherwise the list lookup throws.
        val ref = items[index]
        // Merging descendants makes accessibility services read the avatar and name as a single
        // node.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(start = 15.dp, end = 16.dp)
                .semantics(mergeDescendants = true) {}
                .testTag("contact.inactive"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Ghost avatar
            Box(modifier = Modifier.alpha(0.45f)) {
                AvatarView(peer = ref, size = TG.smallAvatar)
            }
            // Weight 1 gives the name all width left after the avatar.
            Text(
                text = ref.displayName,
                modifier = Modifier.weight(1f),
                color = TG.secondary(p),
                fontSize = 17.sp,
                maxLines = 1,
            )
        }
        // 65 equals 15 start padding plus the 40 dp avatar plus 10 spacing, the offset where the
        // name text begins.
        TGSeparator(inset = 65)
    }
}
