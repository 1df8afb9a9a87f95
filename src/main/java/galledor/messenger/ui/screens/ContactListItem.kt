/*
 * Draws one contact row for a lazy list, built as a class that is itself a composable function of
 * a LazyItemScope and an index, so an instance can be passed wherever such item content is
 * expected. It takes the PeerRef at that index and shows its avatar and name, a message button
 * and, for peers that are not blocked, a call button whose long press opens a dropdown menu. Click
 * handlers come from helper functions fed with the constructor's nav, stores and haptic values,
 * and the menu's open flag lives only inside the row.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG

/**
 * Holds the whole list and shared dependencies, so one instance serves every index and nothing
 * per-row is stored in fields.
 */
internal class ContactListItem(
    val items: List<PeerRef>,
    val nav: NavHostController,
    val stores: Stores,
    val palette: Palette,
    val haptic: HapticFeedback,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        run {
            // The caller must pass an index within items.size, or this lookup throws.
            val ref = items[index]
            // The left Row takes weight(1f), so the two fixed 40dp buttons keep their width and
            // only the name gives up space.
            Row(
                Modifier.fillMaxWidth().padding(start = 15.dp, end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left: avatar and name, clickable as a whole.
                Row(
                    Modifier.weight(1f).heightIn(min = 56.dp)
                        .clickable(onClick = openPeerAction(nav, ref))
                        .testTag("contact.row"),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AvatarView(ref, size = TG.smallAvatar)
                    // A long name is cut to one line with an ellipsis rather than pushing the
                    // buttons off the row.
                    Text(
                        text = ref.displayName,
                        color = palette.text,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Right: ChatBubbleOutline (message), then, unless blocked, Call with a
                // long-press dropdown menu.
                Box(
                    Modifier.size(width = 40.dp, height = 44.dp)
                        .clickable(onClick = messageAction(nav, stores, ref))
                        .semantics(mergeDescendants = false) { messageSemantics() }
                        .testTag("contact.message"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no content description; the box's messageSemantics block
                    // supplies what accessibility services read.
                    Icon(
                        Icons.Outlined.ChatBubbleOutline, null,
                        Modifier.size(22.dp), tint = palette.accent,
                    )
                }
                // For a blocked peer neither the call button nor its menu is composed, so the row
                // shows only the message button on the right.
                if (!ref.blocked) {
                    // The flag is remembered only while this branch is composed; if the peer
                    // becomes blocked it is dropped, and it starts as false when the button
                    // returns.
                    val menuOpen = remember { mutableStateOf(false) }
                    // The dropdown is placed in the same TopStart box as the call button, so it
                    // opens anchored to that button.
                    Box(contentAlignment = Alignment.TopStart) {
                        // Only the alpha depends on callsAvailable; the click and long-click
                        // handlers stay attached either way.
                        Box(
                            Modifier.size(width = 40.dp, height = 44.dp)
                                .alpha(if (stores.callsAvailable) 1f else 0.4f) // dimmed when calls are unavailable
                                .combinedClickable(
                                    onClick = ContactsAudioCallAction(stores, ref),
                                    onLongClick = ContactsLongPressAction(haptic, menuOpen),
                                )
                                .semantics(mergeDescendants = false, properties = ContactsCallDescription)
                                .testTag("contact.call"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Outlined.Call, null,
                                Modifier.size(22.dp), tint = palette.accent,
                            )
                        }
                        // Reading menuOpen.value here makes the menu appear and disappear on
                        // recomposition whenever the long-press or dismiss handler changes the
                        // flag.
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = ContactsCloseCallMenuAction(menuOpen),
                        ) { ContactsCallMenu(stores, ref, menuOpen) }
                    }
                }
            }
            // An inset of 65 equals the 15dp start padding, plus 40 for the avatar size passed to
            // AvatarView, plus the 10dp spacing, so the separator starts under the name text.
            TGSeparator(inset = 65)
        }
    }
}
