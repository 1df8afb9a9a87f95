/*
 * Builds pieces of the chat screen: a private tappable menu row, and the short text shown under a
 * message that failed to send. failText picks a localized string for the message's FailReason. For
 * the daily limit, it asks retryIn to format the time left until failRetryAt, measured against
 * UIClock.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import kotlin.math.ceil
import galledor.messenger.ui.FailReason
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.Message
import galledor.messenger.ui.UIClock

@Composable
private fun MenuRow(
    title: String,
    icon: ImageVector,
    color: Color? = null,
    last: Boolean = false,
    tag: String? = null,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // The tag sits on the Column, so the row and its divider are found together under one tag.
    Column(modifier = if (tag != null) Modifier.testTag(tag) else Modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null color makes both the title and the icon use the palette's text color.
            Text(
                title, color = color ?: p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Icon(icon, null, tint = color ?: p.text, modifier = Modifier.size(22.dp))
        }
        // This one-dp divider is drawn below every row except the one marked last.
        if (!last) Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(p.line))
    }
}

fun failText(m: Message): String = when (m.failReason) {
    FailReason.EXPIRED -> L.t("chat.expiredShort")
    // retryIn returns null when no retry time is set or it has already passed, so the generic
    // "later" text is shown instead.
    FailReason.DAILY_LIMIT -> retryIn(m.failRetryAt)
        ?.let { L.f("fail.dailyLimit", it) }
        ?: L.t("fail.dailyLimitLater")
    FailReason.HELD_QUOTA -> L.t("fail.heldQuota")
    FailReason.PENDING_QUOTA -> L.t("fail.pendingQuota")
    FailReason.BLOCKCHECK_UNAVAILABLE -> L.t("fail.blockCheckFailed")
    else -> L.t("chat.notSentShort")
}

fun retryIn(at: Date?): String? {
    at ?: return null
    val secondsRemaining = (at.time - UIClock.now().time) / 1000.0
    if (secondsRemaining <= 0) return null
    // Rounding up means any partial minute counts as a full one. For example, 61 s gives 2
    // minutes, and 3601 s gives 61 minutes, which is 1 hour and 1 minute.
    val minutes = ceil(secondsRemaining / 60.0).toInt()
    val hours = minutes / 60
    val rem = minutes % 60
    // Exactly 3600 s gives hours 1 and rem 0, so only hours are shown. Under an hour, rem is the
    // full minute count, at least 1.
    return when {
        hours > 0 && rem > 0 -> L.f("fail.hoursMinutes", hours, rem)
        hours > 0 -> L.f("fail.hours", hours)
        else -> L.f("fail.minutes", rem)
    }
}
