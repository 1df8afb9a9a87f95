/*
 * Draws the body of a single chat message, choosing a layout by its kind inside a column with 4dp
 * gaps. Text and captions are linkified with the palette accent and then highlighted against the
 * current search query. Voice and audio rows read the shared AudioPlayerStore (playingId,
 * progress, rateLabel) to pick icon, progress and speed chip, and send taps back to it. Taps on
 * media, files, contacts and locations are only forwarded to the caller's lambdas, so opening or
 * navigating happens outside this code.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.CallText
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.SearchText
import galledor.messenger.ui.localPalette

/**
 * Takes textColor from the caller for primary text, while secondary lines, icons and chips use the
 * palette, so the same content works on differently colored bubbles.
 */
@Composable
private fun MessageContent(
    message: Message,
    textColor: Color,
    searchQuery: String,
    player: AudioPlayerStore,
    onOpenMedia: () -> Unit,
    onOpenFile: () -> Unit,
    onOpenContact: () -> Unit,
    onOpenLocation: () -> Unit,
    onTapAttachment: (AttachmentRef) -> Unit,
) {
    val palette = localPalette.current
    // The context is captured during composition because the play click handler runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        when (message.kind) {
            // A null text renders as an empty string, so a text message always produces a Text
            // node.
            MessageKind.TEXT -> Text(
                text = SearchText.highlighted(
                    (message.text ?: "").linkify(palette.accent),
                    searchQuery,
                    color = Color(0x73FF9500),
                ),
                color = textColor, fontSize = 17.sp)

            MessageKind.PHOTO, MessageKind.VIDEO -> {
                // Only the first attachment is shown. When the list is empty the tile still
                // appears, and its tap falls back to onOpenMedia instead of onTapAttachment.
                val ref = message.attachments.firstOrNull()
                MediaTile(message, ref, 230.dp, aspectHeight(message)) {
                    if (ref != null) onTapAttachment(ref) else onOpenMedia()
                }
                // The caption appears only when text is non-null and non-empty. It gets horizontal
                // padding that the file caption below does not.
                message.text?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        text = SearchText.highlighted(it.linkify(palette.accent), searchQuery, Color(0x73FF9500)),
                        color = textColor, fontSize = 17.sp,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
            }

            MessageKind.VOICE, MessageKind.AUDIO -> {
                val ref = message.attachments.firstOrNull()
                // playingId holds one id, so at most one message with that id is treated as
                // active. Every other voice row gets progress 0 and a play icon.
                val isActive = player.playingId.value == message.messageId
                val progress = if (isActive) player.progress.value.toFloat() else 0f

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(palette.accent)
                            .clickable {
                                // Without a local path the tap does nothing. Inside the if, ref is
                                // known to be non-null because path came from it.
                                val path = ref?.localPath
                                if (path != null) {
                                    player.play(context, message.messageId, path, ref.durationSec)
                                }
                            }
                            .testTag("msg.voice.play"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon switches between pause and play with isActive, but its content
                        // description is the voice label in both states.
                        Icon(
                            if (isActive) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = L.t("kind.voice"),
                            tint = palette.onAccent,
                        )
                    }
                    // The seed depends only on the message id, so each message's waveform input
                    // stays the same across recompositions.
                    Waveform(progress, seed = message.messageId.hashCode(), palette = palette,
                        modifier = Modifier.width(150.dp))
                    // Playback-rate chip, shown only while this message is playing.
                    if (isActive) {
                        // The label comes from player.rateLabel, and tapping calls cycleSpeed.
                        // Since this Text exists only while isActive, speed can be changed only
                        // for the message that is playing.
                        Text(
                            player.rateLabel,
                            color = palette.accent,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(palette.accent.copy(alpha = 0.15f))
                                .clickable { player.cycleSpeed() }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
                // AUDIO shows the file name, or the localized audio label when it is missing.
                // VOICE shows the formatted duration, using 0.0 when there is no attachment. The
                // 52dp start padding is the 42dp button plus the 10dp row spacing, which lines the
                // text up under the waveform.
                Text(
                    if (message.kind == MessageKind.AUDIO)
                        (ref?.fileName ?: L.t("kind.audio"))
                    else Fmt.duration(ref?.durationSec ?: 0.0),
                    color = palette.text2, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 52.dp),
                )
            }

            MessageKind.FILE -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each attachment gets its own row, and each row passes its own ref to
                    // onTapAttachment. An empty list draws no rows, and only the caption can
                    // appear.
                    message.attachments.forEach { ref ->
                        FileRow(ref, textColor, onOpen = { onTapAttachment(ref) })
                    }
                }
                message.text?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        text = SearchText.highlighted(it.linkify(palette.accent), searchQuery, Color(0x73FF9500)),
                        color = textColor, fontSize = 17.sp,
                    )
                }
            }

            // Pin notices draw nothing in this content column.
            MessageKind.PIN_NOTICE -> {}

            MessageKind.CALL_MISSED -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.PhoneMissed, contentDescription = null,
                        modifier = Modifier.size(20.dp), tint = palette.error)
                    // The label text comes from CallText.chatLabel. Both icon and text use the
                    // error color.
                    Text(CallText.chatLabel(message), color = palette.error, fontSize = 17.sp)
                }
            }

            // When contact is null nothing is drawn. Otherwise the whole row is one click target
            // for onOpenContact.
            MessageKind.CONTACT -> message.contact?.let { c ->
                Row(
                    modifier = Modifier.clickable { onOpenContact() },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A contact without a userId is given the literal id "contact" for its avatar,
                    // so all such contacts share that id.
                    AvatarView(
                        peer = PeerRef(
                            c.userId ?: "contact", c.name,
                            phoneE164 = c.phoneE164,
                        ),
                        sizeDp = 44,
                    )
                    Column {
                        Text(c.name, color = textColor, fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold)
                        Text(Fmt.phone(c.phoneE164), color = palette.text2, fontSize = 15.sp)
                        // The presence of userId alone decides whether the in-app or not-in-app
                        // label is shown.
                        Text(
                            L.t(
                                if (c.userId != null) "contact.inApp" else "contact.notInApp",
                            ),
                            color = palette.accent, fontSize = 12.sp,
                        )
                    }
                }
            }

            // When location is null nothing is drawn. The whole column, preview and label, is
            // clickable.
            MessageKind.LOCATION -> message.location?.let { loc ->
                Column(modifier = Modifier.clickable { onOpenLocation() }) {
                    // The preview is a fixed 240 by 120 dp rounded box with a centered pin icon,
                    // not a rendered map.
                    Box(
                        modifier = Modifier
                            .size(240.dp, 120.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFFDCE8D5)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Place, contentDescription = null,
                            modifier = Modifier.size(40.dp), tint = palette.error)
                    }
                    // Without a label the raw coordinates are shown. For example, lat 1.5 and lon
                    // 2.0 display as "1.5, 2.0".
                    Text(loc.label ?: "${loc.lat}, ${loc.lon}",
                        color = palette.text2, fontSize = 15.sp,
                        modifier = Modifier.padding(4.dp))
                }
            }
        }
    }
}
