/*
 * Turns a message list into chat rows and draws the collapsed missed-call row. chatRows walks the
 * list once, adding a Day separator whenever the calendar day changes. After that it adds a Notice
 * for pin notices, one Missed row for a run of missed calls, or a Msg row marking whether it ends
 * its sender group. MissedCallRow renders a message and count like those a Missed row carries.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material.icons.outlined.MissedVideoCall
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.ArrayList

import galledor.messenger.ui.CallEndReason
import galledor.messenger.ui.CallText
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores

/**
 * True only for a call that ended with REJECTED; a message without call data counts as not
 * declined, so it groups with other non-rejected missed calls.
 */
private fun declined(m: Message) = m.call?.reason == CallEndReason.REJECTED

/** Group consecutive same-sender messages within 5 min and insert day separators. */
fun chatRows(sorted: List<Message>): List<ChatRow> {
    // Календарный ключ дня: год*1000 + день года (никогда не повторится в пределах года).
    val cal = java.util.Calendar.getInstance()
    val dayKeys = IntArray(sorted.size) { i ->
        cal.time = sorted[i].sentAt
        cal.get(java.util.Calendar.YEAR) * 1000 + cal.get(java.util.Calendar.DAY_OF_YEAR)
    }
    val rows = ArrayList<ChatRow>(sorted.size + 16)
    // -1 matches no real day key, so the first message always gets a Day row.
    var lastDay = -1
    var i = 0
    while (i < sorted.size) {
        val m = sorted[i]
        val d = dayKeys[i]
        // The separator goes before whatever row follows, including a notice or a missed-call run.
        if (d != lastDay) { rows.add(ChatRow.Day(d, m.sentAt)); lastDay = d }
        if (m.kind == MessageKind.PIN_NOTICE) { rows.add(ChatRow.Notice(m)); i++; continue }
        // Collapse a run of consecutive missed calls with the same reason
        // on the same day into one centered "missed call" row.
        if (m.kind == MessageKind.CALL_MISSED) {
            var j = i
            // Extends j while the next message is also a missed call with the same declined flag
            // and day key; for example, three rejected missed calls in a row on one day give j = i
            // + 2.
            while (j + 1 < sorted.size &&
                sorted[j + 1].kind == MessageKind.CALL_MISSED &&
                declined(sorted[j + 1]) == declined(m) && dayKeys[j + 1] == d) j++
            val newest = sorted[j]
            // The row keeps the run's last message, the run length (3 in that example) and every
            // message id in the run.
            rows.add(ChatRow.Missed(newest, j - i + 1, sorted.subList(i, j + 1).map { it.messageId }))
            i = j + 1; continue
        }
        val nextIdx = i + 1
        val next = sorted.getOrNull(nextIdx)
        val nextDay = if (next != null) dayKeys[nextIdx] else null      // день следующего сообщения
        // A message ends its visual group when nothing follows, the sender flips, a missed call
        // follows, more than 300000 ms pass, or the day changes; messages 4 minutes apart stay
        // grouped, 6 minutes apart do not.
        val tail = next == null || next.fromMe != m.fromMe ||
            next.kind == MessageKind.CALL_MISSED || next.sentAt.time - m.sentAt.time > 5 * 60 * 1000 ||
            nextDay == null || nextDay != d
        rows.add(ChatRow.Msg(m, tail))
        i++
    }
    return rows
}

/** Centered "missed call" row (collapsed × N). Tapping calls back. */
@Composable
fun MissedCallRow(m: Message, count: Int, onCallBack: () -> Unit) {
    val p = LocalPalette.current
    val stores = LocalStores.current
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .clip(CircleShape)
                .background(p.surface.copy(alpha = 0.92f))
                .border(1.dp, p.line, CircleShape)
                .clickable { onCallBack() }
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag("chat.missedCall"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a VIDEO media type picks the video icon; audio or missing call data shows the
            // phone icon.
            val icon = if (m.call?.mediaType == MediaType.VIDEO) Icons.Outlined.MissedVideoCall else Icons.Filled.PhoneMissed
            Icon(icon, null, Modifier.size(18.dp), tint = p.error)
            Text(CallText.chatLabel(m, count), color = p.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(Fmt.time(m.sentAt), color = p.text2, fontSize = 12.sp)
            // Call back is dimmed to 0.4 alpha when calls are unavailable, but the whole pill
            // stays clickable either way.
            Text(
                L.t("call.callBack"),
                color = p.accent.copy(alpha = if (stores.callsAvailable) 1f else 0.4f),
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
        }
    }
}
