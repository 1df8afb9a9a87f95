/*
 * Builds the message context menu's handlers and one of its rows. A reaction tap toggles the
 * user's reaction through the chat store, records the emoji in the appearance store and then
 * closes the menu. Every other handler just passes a fixed MenuAction to the caller's onAction
 * callback, except pin, which picks PIN or UNPIN from the message's current state. PendingEditRow
 * draws a dimmed, disabled edit entry with a note, and it has no click handler.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.Message
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

// Toggles the user's reaction: an existing identical reaction is removed (null), otherwise it is set.
fun messageMenuReact(stores: Stores, ref: PeerRef, emoji: String, menuClose: () -> Unit, m: Message) {
    val chat = stores.chat
    val messageId = m.messageId
    // A match needs both the same user and the same emoji. If the user already has a different
    // emoji on the message, already is false, so the tapped emoji is set rather than cleared.
    val already = m.reactions.any { it.userId == ref.userId && it.emoji == emoji }
    val toggled: String? = if (already) null else emoji
    chat.react(messageId, toggled)
    // The tapped emoji is recorded even when the reaction is being removed, because emoji is
    // passed and toggled is not.
    stores.appearance.noteReaction(emoji)
    // The menu closes only after both stores have been called.
    menuClose()
}

fun onReply(onAction: (MenuAction) -> Unit) = onAction(MenuAction.REPLY)

fun onEdit(onAction: (MenuAction) -> Unit) = onAction(MenuAction.EDIT)

/**
 * A pinned message yields UNPIN and an unpinned one yields PIN, so the same menu entry flips the
 * state.
 */
fun onPinToggle(onAction: (MenuAction) -> Unit, m: Message) =
    onAction(if (m.pinned) MenuAction.UNPIN else MenuAction.PIN)

fun onForward(onAction: (MenuAction) -> Unit) = onAction(MenuAction.FORWARD)

fun onShare(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SHARE)

fun onCopy(onAction: (MenuAction) -> Unit) = onAction(MenuAction.COPY)

fun onSave(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SAVE)

fun onSaveSecond(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SAVE)

fun onSpeak(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SPEAK)

fun onSelect(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SELECT)

fun onReport(onAction: (MenuAction) -> Unit) = onAction(MenuAction.REPORT)

fun onDelete(onAction: (MenuAction) -> Unit) = onAction(MenuAction.DELETE)

@Composable
private fun PendingEditRow() {
    val P = LocalPalette.current
    // The merged semantics with disabled() make accessibility services announce the whole row as a
    // single disabled item. The alpha only dims it visually.
    Column(
        Modifier
            .testTag("menu.edit.pending")
            .semantics(mergeDescendants = true) { disabled() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().alpha(0.45f).padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight(1f) text column takes all the free width, which pushes the icon to the
            // row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(L.t("menu.edit"), color = P.text, fontSize = 17.sp)
                Text(L.t("menu.edit.afterSend"), color = P.text2, fontSize = 13.sp)
            }
            // The content description is null because the merged texts already describe the row.
            Icon(Icons.Outlined.Edit, null, Modifier.size(22.dp), tint = P.text)
        }
        // This 1dp divider is inset 12dp on each side.
        Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(P.line))
    }
}
