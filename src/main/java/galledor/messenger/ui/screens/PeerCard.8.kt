/*
 * Renders two pieces of a peer's media list: a tappable audio row and a centered empty-state text,
 * both colored from the ambient palette. The audio row reads the message's first attachment for
 * its local URI, attachment id and duration. On tap it hands the URI and id to the shared player
 * store. The store's playing id decides whether the row shows Pause or PlayArrow.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.Message
import galledor.messenger.ui.TG
import galledor.messenger.ui.localPalette

@Composable
/**
 * Audio message row: play/pause circle button, title with duration, and date/time.
 * Tapping toggles playback through the shared [AudioPlayerStore].
 */
private fun AudioRow(message: Message, title: String, store: AudioPlayerStore) {
    val palette = localPalette.current
    val context = LocalContext.current
    // Only the row whose message id equals the store's playing id counts as playing; every other
    // row shows PlayArrow.
    val isPlaying = store.playingId.value == message.messageId
    // Only the first attachment is used. With no attachments, att is null, toggle receives null
    // for both localUri and attachmentId, and no duration suffix is shown.
    val att = message.attachments.firstOrNull()

    // The padding comes after clickable, so the padded area also reacts to taps. Merged semantics
    // make the icon and both texts one accessibility node, and the icon's null description leaves
    // the texts as its label.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                // isPlaying was captured at composition, so the log names the action the tap
                // requests: "stop" when this row was playing.
                Diagnostics.log("peer.audio", if (isPlaying) "stop" else "play")
                store.toggle(
                    context,
                    messageId = message.messageId,
                    localUri = att?.localUri,
                    attachmentId = att?.attachmentId,
                )
            }
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("peer.audio.item"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(palette.accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = palette.onAccent,
            )
        }
        // weight(1f) gives the text column the width left after the 40dp button and the 12dp gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // With a durationSec, the label becomes " (" plus the formatted duration plus ")".
            // With none, orEmpty yields an empty suffix.
            val durLabel = att?.durationSec?.let { " (${Fmt.duration(it)})" }.orEmpty()
            // Middle ellipsis keeps both the title's start and the duration suffix visible on one
            // line.
            Text("$title$durLabel", color = palette.text, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
            Text(
                "${Fmt.dayLabel(message.sentAt)} · ${Fmt.time(message.sentAt)}",
                color = TG.secondary(palette), fontSize = 12.sp,
            )
        }
    }
}

@Composable
/** Placeholder text shown when a media tab has no items. */
private fun PeerMediaEmpty(modifier: Modifier = Modifier) {
    val p = localPalette.current
    // The caller's modifier comes first, and full width plus 24dp vertical padding are then added
    // to it.
    Text(
        L.t("peer.tabs.empty"),
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        color = TG.secondary(p),
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
    )
}
