/*
 * Draws the pinned-message UI for a chat: a compact bar showing one pin with a segmented position
 * indicator, a bottom sheet listing every pin, and a centred notice for pin and unpin events. None
 * of these composables holds state. The caller owns the pinned list, the current index and whether
 * the sheet is shown, and hears about taps only through the callbacks. Colours come from
 * LocalPalette, strings from L, message previews from getPreview and dates from Fmt.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.L
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.Message
import galledor.messenger.ui.PinAction
import galledor.messenger.ui.preview

// Strip above the chat showing the current pinned message; tap calls onTap. With several pins the
// right button opens the pinned-messages list, with a single one it closes the strip.
@Composable
fun PinnedBar(
    pinned: List<Message>,
    index: Int,
    onTap: () -> Unit,
    onClose: () -> Unit,
    onList: () -> Unit,
) {
    val palette = LocalPalette.current
    // Clamps index to the last pin, so with 3 pins and index 5 the bar shows pinned[2]. pinned
    // must be non-empty, because an empty list makes the index -1.
    val current = pinned[min(index, pinned.size - 1)]
    // The indicator is capped at 6 segments. With 10 pins and index 8, segments is 6 and segment
    // min(8, 5) = 5 (the last one) is highlighted.
    val segments = min(pinned.size, 6)
    // Modifier order matters here. The outer padding leaves a margin outside the rounded shape.
    // clip comes before background and clickable so the fill and the ripple follow the 16dp
    // corners. The inner padding comes after clickable, so the padded area is still tappable.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(palette.surface.copy(alpha = 0.92f))
            .clickable(onClick = onTap)
            .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp)
            .testTag("pin.bar"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 34dp height is split equally by weight(1f) among the segments, so each segment
        // gets shorter as more pins are added.
        Column(Modifier.width(3.dp).height(34.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            for (k in 0 until segments) {
                Box(
                    Modifier.width(3.dp).weight(1f).clip(CircleShape).background(
                        if (k == min(index, segments - 1)) palette.accent else palette.accent.copy(alpha = 0.3f)
                    )
                )
            }
        }
        Column(Modifier.weight(1f)) {
            // Only index 0 gets the "pin.bar.title" label. Any other index shows the "previous"
            // label, even when index was clamped above.
            Text(
                L.t(if (index == 0) "pin.bar.title" else "pin.bar.previous"),
                color = palette.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            Text(current.preview, color = palette.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (pinned.size > 1) {
            // The Icon's contentDescription is null because the Box's semantics already carry the
            // label, so accessibility services announce it only once.
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onList)
                    .semantics { contentDescription = L.t("pin.list.open") }.testTag("pin.bar.list"),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Outlined.FormatListBulleted, contentDescription = null, modifier = Modifier.size(20.dp), tint = palette.text2) }
        } else {
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClose)
                    .semantics { contentDescription = L.t("close") }.testTag("pin.bar.close"),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.text2) }
        }
    }
}

/**
 * Bottom sheet listing every pin in the order given, with the count in the title. Tapping a row
 * passes that message to onPick, and dismissing the sheet calls onClose. The sheet never hides
 * itself on a pick, so the caller decides whether to close it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PinnedListSheet(pinned: List<Message>, onPick: (Message) -> Unit, onClose: () -> Unit) {
    val palette = LocalPalette.current
    ModalBottomSheet(onDismissRequest = onClose, containerColor = palette.surface, modifier = Modifier.testTag("pin.list")) {
        Text(L.f("pin.list.title", pinned.size), color = palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // Rows are keyed by messageId so they keep their identity when the list changes.
            // LazyColumn requires unique keys, so two pins sharing a messageId would fail.
            items(pinned, key = { it.messageId }) { pinnedMsg ->
                Row(
                    Modifier.fillMaxWidth().clickable { onPick(pinnedMsg) }.padding(horizontal = 20.dp, vertical = 10.dp).testTag("pin.list.row"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.PushPin, contentDescription = null, modifier = Modifier.size(20.dp), tint = palette.accent)
                    Column(Modifier.weight(1f)) {
                        Text(pinnedMsg.preview, color = palette.text, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The subtitle joins the day label and the clock time of sentAt with a
                        // middle dot.
                        Text(Fmt.dayLabel(pinnedMsg.sentAt) + " · " + Fmt.time(pinnedMsg.sentAt), color = palette.text2, fontSize = 12.sp)
                    }
                }
                // Each row is followed by a divider, including the last one.
                HorizontalDivider(color = palette.line)
            }
        }
    }
}

// Service line in the stream for a pin or unpin event.
@Composable
fun PinNoticeRow(m: Message, peerName: String, onTap: () -> Unit) {
    // Returns without drawing anything when the message has no pinNotice, so callers can pass any
    // message through here.
    val notice = m.pinNotice ?: return
    // Your own events use fixed strings without a name, while the peer's strings take peerName.
    // Any action other than PINNED is worded as an unpin.
    val text =
        if (m.fromMe) L.t(if (notice.action == PinAction.PINNED) "pin.notice.me.pinned" else "pin.notice.me.unpinned")
        else L.f(if (notice.action == PinAction.PINNED) "pin.notice.peer.pinned" else "pin.notice.peer.unpinned", peerName)
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp, horizontal = 0.dp), contentAlignment = Alignment.Center) {
        // This pill uses fixed translucent black and white rather than palette colours. clickable
        // sits after clip, so the tap ripple stays inside the circle shape.
        Row(
            Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.32f)).clickable(onClick = onTap)
                .padding(horizontal = 12.dp, vertical = 5.dp).testTag("msg.pinNotice"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.PushPin, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.White)
            // maxLines = 2 keeps a long peer name from growing the notice beyond two centred
            // lines.
            Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2)
        }
    }
}
