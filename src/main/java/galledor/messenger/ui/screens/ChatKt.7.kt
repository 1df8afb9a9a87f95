/*
 * Builds the long-press menu for one message as a column laid out inside a BoxWithConstraints
 * scope and aligned to the sender's side. Quick-reaction taps go straight to quickReactionAction
 * together with the stores, the peer and onClose. Every action row only reports a MenuAction
 * through onAction and leaves the work to the caller. Which rows appear depends on the message's
 * kind, pinned and fromMe fields and on the canEdit, editPending and canReport arguments, while
 * the speak row also reads stores.speech.speakingId.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.L
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores
import galledor.messenger.ui.glass

// Content of the message menu: quick reactions, the message bubble and the action rows.
@Composable
fun BoxWithConstraintsScope.MessageMenuContent(
    message: Message,
    palette: Palette,
    self: PeerRef,
    peer: PeerRef,
    player: AudioPlayerStore,
    stores: Stores,
    onClose: () -> Unit,
    onAction: (MenuAction) -> Unit,
    canEdit: Boolean,
    editPending: Boolean,
    canReport: Boolean,
) {
    // A minimum height of maxHeight with CenterVertically spacing centres a short menu in the box,
    // and verticalScroll lets a menu taller than the box scroll instead of being clipped.
    Column(
        modifier = Modifier
            .heightIn(min = maxHeight) // fills the available height
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = if (message.fromMe) Alignment.End else Alignment.Start,
    ) {
        // Reaction strip in a glass pill. Tapping a quick emoji applies it.
        Row(
            modifier = Modifier.height(56.dp).glass(palette, shape = CircleShape).padding(horizontal = 6.dp)
                .testTag("menu.reactions"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Emojis appear in the order stored in stores.appearance.quickReactions; an empty list
            // leaves the pill holding only its padding.
            for (emoji in stores.appearance.quickReactions) {
                // onClose is handed on rather than called here, so closing the menu after a
                // reaction is up to quickReactionAction.
                Text(
                    emoji, fontSize = 26.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.size(40.dp, 44.dp)
                        .clickable { quickReactionAction(stores, message, emoji, onClose, peer) },
                )
            }
        }
        // Preview of the message itself.
        MessageBubble(message, null, self, peer, null, player)
        // Actions card in a glass pill.
        Column(
            modifier = Modifier.width(280.dp).glass(palette, shape = RoundedCornerShape(22.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reply is offered for every message kind.
            MenuRow(L.t("menu.reply"), Icons.Outlined.Reply) { onAction(MenuAction.Reply) }
            // Editable → `menu.edit`; otherwise a pending edit shows its own row.
            if (canEdit) {
                // canEdit wins over editPending; when both are false, no edit-related row is
                // shown.
                MenuRow(L.t("menu.edit"), Icons.Outlined.Edit) { onAction(MenuAction.Edit) }
            } else if (editPending) {
                // This row has no click handler passed here, so it sends no MenuAction.
                PendingEditRow()
            }
            // Missed calls and pin notices can't be pinned. Toggle label flips on
            // the row's `pinned` bit; the click site picks Pin vs Unpin from the
            // same bit so the intent always matches the label.
            if (message.kind != MessageKind.CALL_MISSED && message.kind != MessageKind.PIN_NOTICE) {
                // For example, a pinned text message shows the menu.unpin label and sends
                // MenuAction.Unpin.
                MenuRow(
                    L.t(if (message.pinned) "menu.unpin" else "menu.pin"),
                    Icons.Filled.PushPin,
                ) { onAction(if (message.pinned) MenuAction.Unpin else MenuAction.Pin) }
            }
            // Forward and Share are offered for every kind, including missed calls and pin
            // notices.
            MenuRow(L.t("menu.forward"), Icons.Outlined.Send) { onAction(MenuAction.Forward) }
            MenuRow(L.t("menu.share"), Icons.Outlined.Share) { onAction(MenuAction.Share) }
            // Copy for text and contacts, save for media, nothing for locations,
            // save-file for everything else.
            when (message.kind) {
                // Contacts share the copy row with plain text.
                MessageKind.TEXT, MessageKind.CONTACT ->
                    MenuRow(L.t("menu.copy"), Icons.Outlined.ContentCopy) { onAction(MenuAction.Copy) }
                // Photo and video send the same MenuAction.Save as the file branch below; only the
                // label and icon differ.
                MessageKind.PHOTO, MessageKind.VIDEO ->
                    MenuRow(L.t("menu.save"), Icons.Outlined.SaveAlt) { onAction(MenuAction.Save) }
                // Locations get neither a copy row nor a save row.
                MessageKind.LOCATION -> Unit
                else -> MenuRow(L.t("menu.saveFile"), Icons.Outlined.Folder) { onAction(MenuAction.Save) }
            }
            // Text-to-speech: non-empty text bubbles only.
            if (message.kind == MessageKind.TEXT && !message.text.isNullOrEmpty()) {
                // The row shows the stop label only when the id held in speakingId equals this
                // message's id; a different message being spoken still shows menu.speak here.
                val speaking = stores.speech.speakingId.value == message.messageId
                // Both labels send the same MenuAction.Speak, so starting versus stopping is
                // decided by the handler of that action.
                MenuRow(
                    L.t(if (speaking) "menu.speakStop" else "menu.speak"),
                    if (speaking) Icons.Outlined.VolumeOff else Icons.Outlined.VolumeUp,
                    testTag = "menu.speak",
                ) { onAction(MenuAction.Speak) }
            }
            // Select is offered for every message.
            MenuRow(L.t("menu.select"), Icons.Outlined.CheckCircle) { onAction(MenuAction.Select) }
            // Report — incoming messages only, and only when reporting is available.
            if (!message.fromMe && message.kind != MessageKind.CALL_MISSED && canReport) {
                // Missed calls are excluded even when incoming, and canReport set to false hides
                // this row for every message.
                MenuRow(L.t("report.action"), Icons.Outlined.Report, testTag = "menu.report") {
                    onAction(MenuAction.Report)
                }
            }
            // Delete is always the last row and the only one drawn with the error tint and the
            // danger flag.
            MenuRow(L.t("menu.delete"), Icons.Outlined.Delete, tint = palette.error, danger = true, testTag = "menu.delete") {
                onAction(MenuAction.Delete)
            }
        }
        // The hint uses the same 280.dp width as the actions card, so its centred text lines up
        // under the card.
        Text(
            L.t("menu.deleteHint"),
            fontSize = 12.sp, color = palette.text2, textAlign = TextAlign.Center,
            modifier = Modifier.width(280.dp),
        )
    }
}
