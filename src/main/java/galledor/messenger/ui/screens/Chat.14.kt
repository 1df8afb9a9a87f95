/*
 * Renders the hold-to-record voice UI and finishes the recording. HoldStatus shows a blinking dot,
 * the elapsed time and a slide-to-cancel label. LockHint shows a lock pill. Both react to the drag
 * offsets their caller passes in. On release, sendRecorded stops the recorder and either sends the
 * file through the chat store or gives haptic feedback.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.hapticfeedback.HapticFeedback
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.Palette
import galledor.messenger.ui.Stores

// Stops the hold recording; sends it if long enough and allowed by the gate, otherwise signals "too short".
fun sendRecorded(
    recorder: VoiceRecorder,
    stores: Stores,
    conversationId: String,
    haptic: HapticFeedback,
    source: String,
    gate: (String) -> Boolean,
) {
    val file = recorder.stop(0.5)
    // The gate is consulted only when a file exists. A refusal returns silently, with no log and
    // no haptic, and the stopped file is not sent.
    if (file != null && !gate("voice")) {
        return
    }
    if (file != null) {
        // Sends a one-item list with null as the second argument, scoped to this conversation.
        stores.chat.sendAttachments(listOf(file), null, conversationId)
        Diagnostics.log("voice.hold", "sent $source")
        return
    }
    // A null file from stop is the "too short" path, where a long-press vibration tells the user
    // nothing was sent.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    Diagnostics.log("voice.hold", "tooShort $source")
}

@Composable
internal fun HoldStatus(
    rec: RecState,
    p: Palette,
    dx: Float,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.height(40.dp).testTag("voice.hold.status"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 脉冲录音红点（1 Hz 闪烁）
        val pulse = (rec.seconds * 2).toInt() % 2 == 0
        Box(
            Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(p.error)
                .alpha(if (pulse) 1f else 0.3f),
        )
        Text(Fmt.duration(rec.seconds), color = p.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        // Past 90 units of leftward drag the hint turns error-coloured, for example at dx = -100.
        // The offset is compared as given, with no density scaling.
        val cancelling = dx < -90
        Text(
            "‹ ${L.t("voice.slideCancel")}",
            color = if (cancelling) p.error else p.text2,
            fontSize = 15.sp,
            modifier = Modifier.padding(end = 12.dp),
        )
    }
}

@Composable
internal fun LockHint(
    p: Palette,
    dy: Float,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current.density
    // dy is negative when dragging up. The 60 threshold is scaled by screen density, so at density
    // 3 a drag of dy = -200 exceeds 180 and the pill shows locked.
    val locked = -dy > 60 * density
    Box(
        modifier =
            modifier
                .size(width = 36.dp, height = 56.dp)
                .clip(CircleShape)
                .background(if (locked) p.accent else p.surface)
                .border(1.dp, p.line, CircleShape)
                .testTag("voice.lock.hint"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen,
            null,
            Modifier.size(18.dp),
            tint = if (locked) p.onAccent else p.text2,
        )
    }
}
