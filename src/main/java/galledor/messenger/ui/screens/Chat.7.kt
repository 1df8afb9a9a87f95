/*
 * Renders one chat message as a full-width row and picks a stable color for a sender name.
 * MessageBubble first derives three flags from the message (mediaOnly, failedMine, plainText).
 * They set the bubble padding and decide where the shared time line goes: drawn over the end of
 * the text, in a dark pill over the media, or under the content. Body content other than plain
 * text goes to MessageContent along with the tap callbacks, and reactions sit below the bubble as
 * chips. It reads LocalPalette and LocalStores, so it must be composed under providers for both.
 * senderColor hashes a name into an index of NameColor.entries.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.MessageStatus
import galledor.messenger.ui.NameColor
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.SearchText
import galledor.messenger.ui.StatusIcon
import galledor.messenger.ui.color
import galledor.messenger.ui.getPreview

/**
 * Draws one message row. selected == null hides the selection circle entirely, and true or false
 * shows it checked or unchecked. replyTo is the already resolved quoted message; replyMissing only
 * matters when replyTo is null. tail=false rounds all four corners, which suits bubbles that are
 * not last in a run.
 */
@Composable
fun MessageBubble(
    m: Message,
    replyTo: Message?,
    peer: PeerRef,
    me: PeerRef,
    selected: Boolean?,
    player: AudioPlayerStore,
    onTapFailed: () -> Unit = {},
    onOpenMedia: () -> Unit = {},
    onOpenFile: () -> Unit = {},
    onOpenContact: () -> Unit = {},
    onOpenLocation: () -> Unit = {},
    onTapAttachment: (AttachmentRef) -> Unit = {},
    replyMissing: Boolean = false,
    searchQuery: String? = null,
    onTapQuote: () -> Unit = {},
    tail: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    LocalContext.current
    // A photo or video counts as media-only when it has no caption (null text counts as empty), is
    // not a reply and is not forwarded. It checks m.replyTo rather than the replyTo parameter, so
    // a reply whose quoted message is missing still gets normal padding.
    val mediaOnly = (m.kind == MessageKind.PHOTO || m.kind == MessageKind.VIDEO) &&
        (m.text ?: "").isEmpty() && m.replyTo == null && !m.forwarded
    // Only our own messages can show the failure state; an incoming message with FAILED status
    // renders normally.
    val failedMine = m.fromMe && m.status == MessageStatus.FAILED
    // Failed text messages are excluded here, so they take the generic branch and show failText
    // under the content instead of the overlaid time.
    val plainText = m.kind == MessageKind.TEXT && !failedMine
    val textColor = if (m.fromMe) palette.outgoingText else palette.text
    // r is the normal corner radius and tr the smaller radius of the tail corner.
    val r = 18.dp
    val tr = 5.dp
    // хвост пузыря: острый нижний угол со стороны отправителя
    val shape =
        if (!tail) RoundedCornerShape(r)
        else if (m.fromMe) {
            // Outgoing bubbles are right-aligned, so the small corner is bottomEnd, next to the
            // sender's side.
            RoundedCornerShape(topStart = r, topEnd = r, bottomEnd = tr, bottomStart = r)
        } else {
            RoundedCornerShape(topStart = r, topEnd = r, bottomEnd = r, bottomStart = tr)
        }

    // Children are laid out in a fixed order: selection circle, left spacer (outgoing only), retry
    // button, bubble column, right spacer (incoming only). The weighted spacer pushes the bubble
    // to its side, and its 48dp minimum always keeps a gap on the opposite edge.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        if (selected != null) {
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = null,
                modifier = Modifier.size(26.dp).align(Alignment.CenterVertically),
                tint = if (selected) palette.accent else palette.text2,
            )
        }
        // Because the spacer carries weight(1f), it takes all width the bubble column does not
        // use, pushing outgoing bubbles to the right.
        if (m.fromMe) Spacer(Modifier.weight(1f).widthIn(min = 48.dp))
        //* кнопка «!» у неотправленного своего сообщения: тап — onTapFailed
        if (failedMine) {
            // The outer 44dp box is the touch target; the visible red dot inside it is only 20dp.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable { onTapFailed() }
                    .semantics { contentDescription = L.t("retry") },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.size(20.dp).clip(CircleShape).background(palette.error),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "!",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
        // The 300dp cap applies to the bubble and to the reaction row together. Horizontal
        // alignment keeps the reaction chips under the bubble's outer edge.
        Column(
            modifier = Modifier.widthIn(max = 300.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = if (m.fromMe) Alignment.End else Alignment.Start,
        ) {
            // Modifier order matters: the shadow is drawn before the clip so it follows the bubble
            // shape, and the background comes after the clip so it takes the rounded corners.
            // Alpha comes after the background, so at 0.85 only the content fades, not the bubble
            // fill.
            Column(
                modifier = Modifier
                    .shadow(elevation = 0.5.dp, shape = shape)
                    .clip(shape)
                    .background(if (m.fromMe) palette.outgoing else palette.incoming)
                    .padding(
                        start = if (mediaOnly) 4.dp else 12.dp,
                        top = when {
                            // Media-only bubbles use 4dp on every side so the media almost fills
                            // the bubble.
                            mediaOnly -> 4.dp
                            // Plain text gets a tighter top than other content, whose top padding
                            // is 8dp.
                            plainText -> 6.dp
                            else -> 8.dp
                        },
                        end = if (mediaOnly) 4.dp else 12.dp,
                        bottom = if (mediaOnly) 4.dp else 6.dp,
                    )
                    .alpha(if (failedMine) 0.85f else 1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                //* имя отправителя (supportSender): цвет по хешу имени, одна строка
                if (!m.fromMe) m.supportSender?.let { name ->
                    Text(
                        text = name,
                        modifier = Modifier
                            .padding(horizontal = if (mediaOnly) 8.dp else 0.dp)
                            .testTag("msg.supportSender"),
                        color = senderColor(name),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
                //* пометка пересланного
                if (m.forwarded) Row(verticalAlignment = Alignment.CenterVertically) {
                    // The forwarded mark is an icon followed by a label; the label starts with a
                    // space to separate the two.
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.Redo,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = palette.text2,
                    )
                    Text(
                        text = " ${L.t("chat.forwarded")}",
                        color = palette.text2,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                //* цитата: полоса цвета автора цитаты, имя и превью; тап — onTapQuote
                if (replyTo != null) {
                    // Quotes assume two participants: the quoted author is us when replyTo.fromMe
                    // is set, otherwise the peer. The color of the side bar and the name both come
                    // from that choice.
                    val q = if (replyTo.fromMe) me else peer
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.05f))
                            .clickable { onTapQuote() }
                            .height(IntrinsicSize.Min)
                            .testTag("msg.quote"),
                    ) {
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .background(q.nameColor.color),
                        )
                        Column(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        ) {
                            // A quote of our own message shows profileName, while the peer's shows
                            // displayName.
                            Text(
                                text = if (replyTo.fromMe) me.profileName else q.displayName,
                                color = q.nameColor.color,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                            // The preview is cut to two lines with an ellipsis so long quotes do
                            // not stretch the bubble.
                            Text(
                                text = getPreview(replyTo),
                                color = palette.text2,
                                fontSize = 15.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                } else if (replyMissing) {
                    //* цитируемое сообщение не найдено
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.05f))
                            .clickable { onTapQuote() }
                            .height(IntrinsicSize.Min)
                            .testTag("msg.quote.missing"),
                    ) {
                        // No author is known here, so the bar uses a neutral half-transparent
                        // text2 instead of a name color.
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .background(palette.text2.copy(alpha = 0.5f)),
                        )
                        Text(
                            text = L.t("chat.quoteMissing"),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                            color = palette.text2,
                            fontSize = 15.sp,
                            fontStyle = FontStyle.Italic,
                            maxLines = 1,
                        )
                    }
                }
                //* строка времени: ошибка отправки либо метки, время и статус
                val time: @Composable (Color) -> Unit = { c ->
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        // On a failed own message the failure text replaces everything else: no
                        // edit mark, pin, time or status is shown. On dark themes a fixed light
                        // tint is used instead of palette.error.
                        if (failedMine) {
                            Text(
                                text = failText(m),
                                color = if (palette.isDark) Color(0xFFFFD0D0) else palette.error,
                                fontSize = 11.sp,
                                textAlign = TextAlign.End,
                            )
                        } else {
                            if (m.editedAt != null) Text(L.t("edit.mark"), color = c, fontSize = 11.sp)
                            if (m.pinned) Icon(
                                imageVector = Icons.Filled.PushPin,
                                contentDescription = null,
                                modifier = Modifier.size(10.dp).testTag("msg.pinIcon"),
                                tint = c,
                            )
                            val stores = LocalStores.current
                            // The speaker icon shows only while the speech store reports this
                            // message's id as the one being spoken.
                            if (stores.speech.speakingId.value == m.messageId) Icon(
                                imageVector = Icons.Outlined.VolumeUp,
                                contentDescription = L.t("speak.speaking"),
                                modifier = Modifier.size(13.dp).testTag("msg.speaking"),
                                tint = c,
                            )
                            Text(Fmt.time(m.sentAt), color = c, fontSize = 11.sp)
                            // Delivery status is drawn only for our own messages; tsSpace reserves
                            // extra width for it for the same reason.
                            if (m.fromMe) StatusIcon(m.status, palette, 12)
                        }
                    }
                }
                if (plainText) {
                    //* прозрачный хвост из figure space резервирует в конце текста
                    //* место под время, наложенное в правом нижнем углу
                    val tsSpace = "\u2007" +
                        (if (m.pinned) "\u2007\u2007" else "") +
                        (if (m.editedAt != null) L.t("edit.mark") + " " else "") +
                        Fmt.time(m.sentAt) +
                        (if (m.fromMe) "\u2007\u2007\u2007" else "") +
                        "\u2007"
                    Box {
                        Text(
                            text = buildAnnotatedString {
                                // Links are built first, then the search query is highlighted over
                                // that text in a translucent color. A null text becomes empty, so
                                // the bubble holds only the reserved time space.
                                append(SearchText.highlighted(linkify(m.text ?: "", palette.accent), searchQuery, Color(0x73FF9500)))
                                // The reserve uses the same 11sp size as the time text so its
                                // width matches. Transparent color keeps it invisible while it
                                // still takes up layout width on the last line.
                                pushStyle(SpanStyle(color = Color.Transparent, fontSize = 11.sp))
                                // The finally block pops the pushed style even if append throws,
                                // keeping the builder's style stack balanced.
                                try { append(tsSpace) } finally { pop() }
                            },
                            color = textColor,
                            fontSize = 17.sp,
                        )
                        // The time is laid over the bottom-right corner of the Box, where it
                        // covers the transparent reserve on the text's last line. If the last line
                        // is full, the reserve wraps to a new line, so the time gets its own line.
                        Box(
                            modifier = Modifier
                                .align(androidx.compose.ui.Alignment.BottomEnd)
                                .padding(bottom = 1.dp),
                        ) { time(palette.text2) }
                    }
                } else if (mediaOnly && !failedMine) {
                    //* только медиа: время поверх медиа в плашке в углу
                    Box {
                        // The time pill is drawn after the content in the same Box, so it sits on
                        // top of the media. White on 45% black keeps it readable over any image.
                        MessageContent(m, textColor, searchQuery, player, onOpenMedia, onOpenFile, onOpenContact, onOpenLocation, onTapAttachment)
                        Box(
                            modifier = Modifier
                                .align(androidx.compose.ui.Alignment.BottomEnd)
                                .padding(6.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.45f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) { time(Color.White) }
                    }
                } else {
                    //* прочее содержимое: время под ним, по правому краю
                    MessageContent(m, textColor, searchQuery, player, onOpenMedia, onOpenFile, onOpenContact, onOpenLocation, onTapAttachment)
                    // The time sits under the content and is pushed to the bubble's end edge
                    // whichever side the message is on.
                    Box(Modifier.align(androidx.compose.ui.Alignment.End)) {
                        time(palette.text2)
                    }
                }
            }
            //* реакции — чипы под пузырем, своя — подсвечена
            if (m.reactions.isNotEmpty()) {
                // groupBy keeps emojis in order of first appearance, and each list holds every
                // reaction with that emoji.
                val grouped = m.reactions.groupBy { it.emoji }
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Chips are ordered by count, most first. The sort is stable, so emojis with
                    // equal counts keep their first-appearance order.
                    grouped.entries.sortedByDescending { it.value.size }.forEach { (emoji, list) ->
                        val mine = list.any { it.userId == me.userId }
                        // The chip is tinted with the accent when any reaction in the group has
                        // our userId, so our own reaction stands out.
                        Row(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(if (mine) palette.accent.copy(alpha = 0.25f) else palette.surface)
                                .border(1.dp, palette.line, CircleShape)
                                .padding(horizontal = 7.dp, vertical = 3.dp)
                                .testTag("msg.reaction"),
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(emoji, fontSize = 15.sp)
                            // A single reaction shows only the emoji; the count appears from 2 up.
                            if (list.size > 1) Text(
                                text = "${list.size}",
                                color = palette.text,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
        // Mirror of the outgoing spacer: it fills the space to the right of incoming bubbles.
        if (!m.fromMe) Spacer(Modifier.weight(1f).widthIn(min = 48.dp))
    }
}

/** Цвет имени отправителя — детерминированно по имени:
 * djb2 по UTF-8 байтам, выбор из NameColor.entries. */
fun senderColor(name: String): Color {
    // 5381 is the usual starting value for this hash, so an empty name stays at 5381 and always
    // gets the same color.
    var h = 5381L
    // Each byte is read unsigned (0..255), and the running value is masked to 32 bits at every
    // step. As a result h stays below 2^32 and h*33 always fits in a Long. For the name "A", this
    // gives 5381*33 + 65 = 177638.
    for (b in name.encodeToByteArray()) h = (h * 33 + (b.toLong() and 0xFF)) and 0xFFFFFFFFL
    val colors = NameColor.entries
    // Masking to 31 bits keeps the value non-negative before the modulo, so the index is always in
    // range. The same name always maps to the same color, but adding or reordering NameColor
    // entries changes the mapping.
    return colors[((h and 0x7FFFFFFF) % colors.size).toInt()].color
}
