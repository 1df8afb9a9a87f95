/*
 * The shared list widgets of the main tabs: the chat-list row, the hairline separator with a
 * leading inset and the round selection mark of the edit mode. Colours come from LocalPalette and
 * the list helpers in TG; texts from L.t.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.Conversation
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.StatusIcon
import galledor.messenger.ui.TG
import galledor.messenger.ui.TypingKind
import galledor.messenger.ui.kindIcon
import galledor.messenger.ui.preview

/**
 * Строка списка чатов: аватар, имя (и значок без звука), время последнего сообщения со статусом
 * своего, ниже — «печатает…», черновик или превью последнего сообщения и счётчик непрочитанных.
 */
@Composable
fun TGChatRow(conversation: Conversation, typing: TypingKind?, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // The palette is read once per composition of the row, and every colour below is taken from it
    // or derived from it through the TG helpers.
    val last = conversation.lastMessage
    // lastMessage may be null for a chat with no messages. In that case the top line shows no
    // status and no time, and the preview below falls back to an empty string with no kind icon.
    Row(
        modifier.fillMaxWidth().height(TG.chatRow.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarView(conversation.peer, TG.chatAvatar)
        // The text column takes all the width left after the avatar and the 10 dp gap.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis, but a
                // short name keeps its own width. This keeps the mute icon right after the name,
                // while the Spacer below absorbs the leftover width and pushes the time to the
                // right edge.
                Text(
                    conversation.peer.displayName, color = p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                )
                if (conversation.muted) {
                    Icon(Icons.AutoMirrored.Filled.VolumeOff, L.t("tg.unmute"), Modifier.padding(start = 4.dp).size(14.dp), tint = TG.secondary(p))
                }
                Spacer(Modifier.weight(1f))
                if (last != null) {
                    // Only the user's own last message gets a delivery status, drawn in the accent
                    // colour just before the time.
                    if (last.fromMe) StatusIcon(last.status, p, size = 16, listTint = p.accent)
                    Text(
                        Fmt.listStamp(last.sentAt), color = TG.secondary(p), fontSize = 14.sp,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A draft made only of whitespace counts as no draft. For example, a draft of "
                // " becomes null here, so the row falls through to the last-message preview.
                val draft = conversation.draft?.takeIf { it.isNotBlank() }
                // Набор собеседника важнее черновика, черновик — важнее последнего сообщения.
                when {
                    // Only RECORDING_VOICE shows "chat.recording". Every other TypingKind shows
                    // the generic "chat.typing" text.
                    typing != null -> Text(
                        L.t(if (typing == TypingKind.RECORDING_VOICE) "chat.recording" else "chat.typing"),
                        color = p.accent, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f),
                    )
                    // An unsent draft is shown in the error colour, on one line with an ellipsis.
                    draft != null -> Text(
                        draft, color = p.error, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    else -> Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // When the last message has a kind icon, it precedes the preview text. The
                        // icon has no content description, because the preview text already says
                        // what is there.
                        last?.kindIcon?.let { Icon(it, null, Modifier.padding(end = 3.dp).size(15.dp), tint = TG.secondary(p)) }
                        // The preview may take two lines, while the typing and draft lines are
                        // limited to one. Its test tag lets tests read the preview text.
                        Text(
                            last?.preview ?: "", color = TG.secondary(p), fontSize = 15.sp, maxLines = 2,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("chat.preview"),
                        )
                    }
                }
                // The badge appears only for a positive count, so zero hides it.
                if (conversation.unread > 0) {
                    // Без звука — серый счётчик, иначе — цвет акцента.
                    Box(
                        Modifier.padding(start = 6.dp).heightIn(min = 22.dp).widthIn(min = 22.dp).clip(CircleShape)
                            .background(if (conversation.muted) TG.secondary(p) else p.accent)
                            .padding(horizontal = 6.dp).testTag("chat.unread"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The full count is printed as it is, with no upper cap.
                        Text("${conversation.unread}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/** Разделитель строк списка: линия в 0.5 dp, начинается с отступа [inset] dp. */
@Composable
fun TGSeparator(inset: Int = 0) {
    val p = LocalPalette.current
    // Modifier order does the inset. The first background fills the full width with the list
    // colour. The start padding then shifts the second background, so only the part after the
    // inset gets the separator colour. With inset = 72, the first 72 dp stay list-coloured and the
    // rest of the 0.5 dp line is drawn as separator.
    Box(Modifier.fillMaxWidth().background(TG.listBg(p)).padding(start = inset.dp).height(0.5.dp).background(TG.separator(p)))
}

/** Кружок выбора в режиме правки: отмеченный — залит акцентом с галочкой, иначе — пустое кольцо. */
@Composable
fun TGSelectCircle(checked: Boolean) {
    val p = LocalPalette.current
    // Both states share the 22 dp circular modifier, so toggling the mark never changes the row's
    // layout.
    val m = Modifier.size(22.dp).clip(CircleShape)
    if (checked) {
        // The select.on and select.off tags let tests tell the two states apart.
        Box(m.background(p.accent).testTag("select.on"), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Color.White)
        }
    } else {
        // The border uses the same CircleShape as the clip, so the ring matches the clipped
        // outline.
        Box(m.border(1.5.dp, TG.secondary(p), CircleShape).testTag("select.off"))
    }
}
