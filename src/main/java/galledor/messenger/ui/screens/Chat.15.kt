/*
 * Draws the control bar shown while a voice recording is locked, built entirely from the RecState
 * and Palette it is given. The bar is stateless: the delete, pause/resume and send taps are passed
 * straight to the caller's lambdas, and the bar only looks different once the caller passes a new
 * RecState. Every control has a test tag, so UI tests can find the bar and each button.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.Palette

/**
 * The bar reads only rec.paused and rec.seconds. The dot's alpha is worked out from the seconds:
 * seconds times two, cut to an integer, then taken modulo 2. For example, 1.2 s gives 2.4, then 2,
 * then 0, so alpha is 1. 1.7 s gives 3.4, then 3, then 1, so alpha is 0.3. The value therefore
 * flips every half second of recorded time, and only when a newer rec arrives.
 */
@Composable
fun LockedRecordingRow(
    rec: RecState,
    p: Palette,
    onDelete: () -> Unit,
    onPauseResume: () -> Unit,
    onSend: () -> Unit,
) {
    // The row has a fixed 56dp height and 10dp gaps between children, so the buttons keep the same
    // places whether the bar is recording or paused.
    Row(
        Modifier.fillMaxWidth().height(56.dp)
            .padding(horizontal = 10.dp)
            .testTag("voice.locked"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Отмена.
        Box(
            Modifier.size(44.dp).clip(CircleShape)
                .clickable { onDelete() }.testTag("voice.locked.delete").semantics { role = Role.Button },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.Delete, contentDescription = null, tint = p.error) }
        // Мигающая точка записи: во время записи мигает каждые полсекунды.
        Box(
            Modifier.size(12.dp).clip(CircleShape)
                .background(if (rec.paused) p.text2 else p.error)
                .alpha(if (rec.paused) 1f else ((rec.seconds * 2).toInt() % 2).let { if (it == 0) 1f else 0.3f }),
        )
        // Таймер и статус.
        Text(
            Fmt.duration(rec.seconds),
            color = p.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
        )
        // The label key follows rec.paused. maxLines = 1 stops a long translation from wrapping
        // inside the fixed-height row.
        Text(
            L.t(if (rec.paused) "voice.paused" else "voice.recording"),
            color = p.text2, fontSize = 15.sp, maxLines = 1,
        )
        // Weight 1 takes up all the free width, which pushes the pause/resume and send buttons to
        // the row's right end.
        Spacer(Modifier.weight(1f))
        // Переключатель паузы: на паузе - красный микрофон "продолжить",
        // во время записи - красная пауза "пауза".
        if (rec.paused) {
            // Both branches call the same onPauseResume. The caller must flip rec.paused for this
            // branch to switch. The different test tags let tests tell the two states apart.
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .clickable { onPauseResume() }.testTag("voice.locked.resume").semantics { role = Role.Button },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Mic, contentDescription = null, tint = p.error) }
        } else {
            // This branch fills the circle in p.error and draws a white pause icon. The resume
            // branch above draws only a red icon with no fill.
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(p.error)
                    .clickable { onPauseResume() }.testTag("voice.locked.pause").semantics { role = Role.Button },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Pause, contentDescription = null, tint = Color.White) }
        }
        // Отправить.
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(p.accent)
                .clickable { onSend() }.testTag("voice.locked.send").semantics { role = Role.Button },
            contentAlignment = Alignment.Center,
        ) {
            // The send circle is 40dp, smaller than the 44dp buttons. Its 20dp arrow is tinted
            // p.onAccent so it shows against the p.accent fill.
            Icon(
                Icons.Filled.ArrowUpward,
                contentDescription = null, modifier = Modifier.size(20.dp), tint = p.onAccent,
            )
        }
    }
}
