/*
 * Shows a video full-screen inside the media viewer with its own overlaid controls.
 * ViewerVideoPage picks one of three states: a not-downloaded message, a static play badge for an
 * inactive page, or ActiveVideo. ActiveVideo keeps one ExoPlayer per retry count. A
 * DisposableEffect connects that player to Compose state and starts playback, and a LaunchedEffect
 * polls the playback position. The playing, position, duration, error and speedIndex state values
 * drive the seek bar, time label, speed chip and error card. The tap surface and the play button
 * both call toggle, so they behave the same way.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlin.math.max
import kotlinx.coroutines.delay
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalStores

/**
 * Встроенный видеоплеер просмотрщика: чёрный фон, тап для паузы, таймлайн,
 * скорость 1×-1,5×-2× и «Повторить» при ошибке.
 */
private val videoSpeeds = floatArrayOf(1.0f, 1.5f, 2.0f)

/**
 * Maps a playback speed to its chip label, using a decimal comma. Exact float matching works
 * because callers only pass values taken from videoSpeeds. Any value other than 1.0 or 1.5 is
 * labelled "2×".
 */
private fun speedLabel(speed: Float): String = when (speed) {
    1.0f -> "1×"
    1.5f -> "1,5×"
    else -> "2×"
}

/**
 * Only an active page with a non-null uri builds a player. Every other case draws static content,
 * so those pages never create or hold an ExoPlayer.
 */
@Composable
fun ViewerVideoPage(
    uri: String?,
    active: Boolean,
    // Bottom inset for the seek bar and the control row.
    controlsBottom: Dp,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        if (uri == null) {
            Text(
                L.t("media.notDownloaded"),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 17.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(24.dp).testTag("viewer.notLoaded"),
            )
            // Box is inline, so this return leaves ViewerVideoPage itself and skips the branches
            // below.
            return
        }
        if (!active) {
            Icon(
                Icons.Filled.PlayCircle,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.6f),
                modifier = Modifier.size(64.dp),
            )
            return
        }
        ActiveVideo(uri, controlsBottom)
    }
}

/**
 * The ExoPlayer used here is owned by this composable and is released when it leaves composition
 * or when a retry replaces it.
 */
@Composable
private fun ActiveVideo(uri: String, controlsBottom: Dp) {
    val context = LocalContext.current
    // Bumped by "Retry" so a fresh player is built.
    var retry by remember { mutableIntStateOf(0) }
    // Keying on retry makes Compose build a new player when retry changes. Because the
    // DisposableEffect and LaunchedEffect below are keyed on player, the old player is released
    // and everything is wired again for the new one.
    val player = remember(retry) { ExoPlayer.Builder(context).build() }
    // playing, position and duration mirror the player's own state. The listener and the polling
    // loop write them; the UI only reads them, except the slider, which writes position while the
    // user drags.
    var error by remember { mutableStateOf<String?>(null) }
    var playing by remember { mutableStateOf(false) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // speedIndex lives outside the retry key, so a rebuilt player starts at the speed the user
    // last chose.
    var speedIndex by remember { mutableIntStateOf(0) }
    // Shared audio playback is paused when the video starts.
    val stores = LocalStores.current
    // This setup runs once per player instance. Its order matters: the listener is attached before
    // prepare so early state changes and errors are not missed.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Duration is read only once the media is READY or ENDED. An unknown duration
                // comes back as a negative constant, and coerceAtLeast(0) turns it into 0.
                if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
                    duration = player.duration.coerceAtLeast(0)
                }
            }
            override fun onPlayerError(e: PlaybackException) {
                // A non-null error shows the error card and hides the centre play badge.
                error = e.errorCodeName
                Diagnostics.log("video.error", e.errorCodeName)
            }
        }
        player.addListener(listener)
        // Passing true for handleAudioFocus makes ExoPlayer request and give up audio focus
        // itself.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            /* handleAudioFocus = */ true,
        )
        // If building the media item throws, the exception is caught. The error card then appears
        // and onDispose is still registered, so the player is released later.
        try {
            player.setMediaItem(MediaItem.fromUri(shareableUri(context, uri)))
        } catch (e: Exception) {
            error = e.javaClass.simpleName
            Diagnostics.log("video.error", e.javaClass.simpleName)
        }
        // Reapplies the stored speed, which a new player built after a retry would not otherwise
        // have.
        player.setPlaybackSpeed(videoSpeeds[speedIndex])
        // Any shared audio is paused before this player prepares and starts playing.
        stores.audio.pauseShared()
        player.prepare()
        // With playWhenReady set, playback starts as soon as enough media is buffered, with no tap
        // needed.
        player.playWhenReady = true
        Diagnostics.log("video.open", "inApp")
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Poll the position so the seek bar and the label move during playback.
    LaunchedEffect(player) {
        // The loop runs until the effect is cancelled, which happens when the player changes or
        // the composable leaves. A 250 ms delay gives four updates per second.
        while (true) {
            position = player.currentPosition.coerceAtLeast(0)
            delay(250)
        }
    }

    Box(Modifier.fillMaxSize().testTag("video.viewer"), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    // The factory runs only once per view. The update lambda reassigns player on
                    // recomposition, so after a retry the view shows the new instance.
                    this.player = player
                    // The stock controller is hidden; the controls are drawn below.
                    useController = false
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                }
            },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize().testTag("video.player"),
        )

        // Tap surface: play/pause.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { toggle(player, playing) },
                )
                .testTag("viewer.video.surface"),
        )

        // The ▶ badge is drawn only while paused and hidden on error.
        if (!playing && error == null) {
            Icon(
                Icons.Filled.PlayCircle,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.9f),
                modifier = Modifier.align(Alignment.Center).size(64.dp),
            )
        }

        // Bottom strip: the seek bar first, then a row with play/pause, the
        // time label and the speed chip at its far end.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = controlsBottom),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // max(duration, 1) keeps the range non-empty before the duration is known. For
            // example, with duration 0 the range is 0..1, and a position of 500 is clamped to 1f.
            // While dragging, every change seeks right away and sets position locally, so the
            // thumb does not jump back before the next poll.
            Slider(
                value = position.toFloat().coerceIn(0f, max(duration, 1).toFloat()),
                onValueChange = { pos ->
                    val p = pos.toLong()
                    position = p
                    player.seekTo(p)
                },
                valueRange = 0f..max(duration, 1).toFloat(),
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.White,
                    inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                ),
                modifier = Modifier.fillMaxWidth().testTag("viewer.video.seek"),
            )
            // Play/pause leftmost, speed at the far right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .clickable { toggle(player, playing) }
                        .testTag("viewer.video.play")
                        .semantics {
                            // The label and state text follow playing, which changes only through
                            // the player listener, not directly on tap.
                            contentDescription = L.t(if (playing) "voice.bar.pause" else "voice.bar.play")
                            stateDescription = if (playing) "playing" else "paused"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
                // Milliseconds are divided into seconds for Fmt.duration. For example, 90500 ms
                // becomes 90.5.
                Text(
                    "${Fmt.duration(position / 1000.0)} / ${Fmt.duration(duration / 1000.0)}",
                    color = Color.White,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 4.dp).testTag("viewer.video.time"),
                )
                // The weighted spacer takes up the leftover width, which pushes the speed chip to
                // the end of the row.
                Spacer(Modifier.weight(1f))
                // Tap-to-cycle speed chip (1× → 1,5× → 2× → …).
                Box(
                    Modifier
                        .height(30.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.2f))
                        .clickable {
                            // The index wraps around the array. From 2, (2 + 1) % 3 = 0, so the
                            // speed goes back to 1×.
                            speedIndex = (speedIndex + 1) % videoSpeeds.size
                            player.setPlaybackSpeed(videoSpeeds[speedIndex])
                            Diagnostics.log("media.speed", speedLabel(videoSpeeds[speedIndex]))
                        }
                        .padding(horizontal = 10.dp)
                        .testTag("viewer.video.speed")
                        .semantics {
                            contentDescription = L.t("media.speed")
                            stateDescription = speedLabel(videoSpeeds[speedIndex])
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        speedLabel(videoSpeeds[speedIndex]),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Error card on a translucent dark background: the message, then
        // "Retry" and "Open in external" actions.
        if (error != null) {
            // The card is declared last in the Box, so it draws above the tap surface and controls
            // and takes touches within its bounds.
            Column(
                Modifier
                    .align(Alignment.Center)
                    .padding(24.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xCC000000))
                    .padding(20.dp)
                    .testTag("video.error"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    L.t("video.error"),
                    color = Color.White,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                )
                // Clearing error before bumping retry hides the card at once while the new player
                // is built.
                Text(
                    L.t("retry"),
                    color = Color(0xFF4DB2FF),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable { error = null; retry++ }
                        .padding(8.dp)
                        .testTag("video.retry"),
                )
                // This hands the same uri to openUri with a generic video MIME type, so the user
                // can play the file in another app.
                Text(
                    L.t("video.openExternal"),
                    color = Color(0xFF4DB2FF),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable { openUri(context, uri, "video/*") }
                        .padding(8.dp)
                        .testTag("video.external"),
                )
            }
        }
    }
}

/**
 * playing comes from Compose state, which the listener keeps in sync, so the tap surface and the
 * play button always make the same decision.
 */
private fun toggle(player: ExoPlayer, playing: Boolean) {
    // pause returns Unit, so returning its result just ends the function after pausing.
    if (playing) return player.pause()
    // Finished video replays from the start instead of resuming at the end.
    if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
    // play only resumes the prepared media; once an error has happened, recovery goes through a
    // retry that builds a new player.
    player.play()
}
