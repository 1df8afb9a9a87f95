/*
 * Shows a shared voice-message playback strip and a short-lived refusal toast, both driven by the
 * audio store reached through LocalStores. VoiceBar reads the current shared playback and draws
 * nothing when it is null. Its controls call the store's toggle, seekShared, toggleFast and
 * closeShared, and it reads progress and rateLabel for display. VoiceRefusalToast reads
 * audio.refusal, shows a localized message for it, and clears the value after a delay. Neither
 * composable holds state of its own; everything shown comes from the stores.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.VoicePlayRefusal

/**
 * Плашка общего воспроизведения голосового сообщения: play/pause, заголовок
 * с именем собеседника, полоска прогресса с перемоткой по тапу, переключатель
 * скорости и кнопка закрытия (×). Ничего не рисует, пока воспроизведения нет.
 */
@Composable
fun VoiceBar(topInset: Boolean = true) {
    val stores = LocalStores.current
    val palette = LocalPalette.current
    val context = LocalContext.current
    val audio = stores.audio
    // This early return ends the composable before any layout is emitted, so the bar takes no
    // space while no shared playback exists.
    val playback = audio.shared.value ?: return
    val conversations by stores.conversations.collectAsState()
    // Own messages use the localized "you" string. Otherwise the conversation is looked up by id
    // and the peer's display name is taken. The result is an empty string if no conversation
    // matches or the peer or name is null.
    val who = if (playback.fromMe) L.t("voice.you")
    else conversations.firstOrNull { it.conversationId == playback.conversationId }
        ?.peer?.displayName.orEmpty()
    // An empty name leaves only the base title. Otherwise the name is appended after " · ", giving
    // the base title, a middle dot and the name.
    val titleText = if (who.isEmpty()) L.t("voice.bar.title")
    else "${L.t("voice.bar.title")} · $who"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.surface)
            .then(if (topInset) Modifier.statusBarsPadding() else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("voice.bar"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable { audio.toggle(context, playback.messageId, null, playback.attachmentId) }
                .testTag("voice.bar.toggle")
                .semantics {
                    // The description mirrors the icon below: it announces pause while playing and
                    // play otherwise.
                    contentDescription = L.t(
                        if (playback.isPlaying) "voice.bar.pause" else "voice.bar.play"
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (playback.isPlaying) Icons.Filled.Pause
                else Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = palette.accent
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                titleText,
                color = palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            val mid = playback.messageId
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(14.dp)
                    .testTag("voice.bar.progress")
                    .pointerInput(mid) {
                        detectTapGestures { offset ->
                            audio.seekShared(offset.x / size.width.coerceAtLeast(1))
                        }
                    },
                contentAlignment = Alignment.CenterStart
            ) {
                // The grey track is drawn first, and the accent fill below is stacked over it
                // inside the same Box.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(palette.line)
                )
                Box(
                    Modifier
                        .fillMaxWidth(audio.progress.value.coerceIn(0f, 1f))
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(palette.accent)
                )
            }
        }
        // Minimum height and width keep the rate chip tappable even when its label is short.
        Box(
            modifier = Modifier
                .heightIn(min = 30.dp)
                .widthIn(min = 44.dp)
                .clip(CircleShape)
                .background(palette.accent.copy(alpha = 0.14f))
                .clickable { audio.toggleFast() }
                .testTag("voice.bar.rate")
                .semantics {
                    contentDescription = L.t("voice.bar.rate")
                    // The state description repeats the visible rate label, so accessibility
                    // services announce the current speed.
                    stateDescription = audio.rateLabel
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                audio.rateLabel,
                modifier = Modifier.padding(horizontal = 10.dp),
                color = palette.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable { audio.closeShared() }
                .testTag("voice.bar.close")
                .semantics {
                    contentDescription = L.t("close")
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Close, contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = palette.text2
            )
        }
    }
}

/**
 * Тост об отказе воспроизведения (во время звонка или из-за отсутствия файла).
 * Через 2,8 с сбрасывает отказ, если он не сменился за это время.
 */
@Composable
fun VoiceRefusalToast() {
    val stores = LocalStores.current
    val audio = stores.audio
    val refusal = audio.refusal.value
    // The effect is keyed on the refusal value, so a new refusal cancels any pending wait and
    // starts a fresh 2800 ms timer.
    LaunchedEffect(refusal) {
        if (refusal != null) {
            delay(2800)
            // The value is re-checked after the delay, so a different refusal that arrived
            // meanwhile is not cleared by the old timer.
            if (audio.refusal.value == refusal) audio.refusal.value = null
        }
    }
    // The effect is registered before this return, so it stays in composition on every pass. Its
    // timer is therefore cancelled as soon as the refusal becomes null.
    refusal ?: return
    Box(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Any refusal other than DURING_CALL falls through to the missing-file message.
        Text(
            L.t(
                if (refusal == VoicePlayRefusal.DURING_CALL) "voice.duringCall" else "voice.noFile"
            ),
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black.copy(alpha = 0.78f))
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .testTag("voice.toast"),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
