/*
 * Keeps Compose state for voice-message playback and drives it in one of two ways. With a
 * VoicePlayerPort and a scope, apply copies each update from the port's playback flow into the
 * state fields, and the controls are passed on to the port. Without a port, toggle runs a single
 * local MediaPlayer and a ticker coroutine polls its position into progress. Starting a local
 * message always stops the previous one first.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import galledor.messenger.ui.AppLanguage
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.VoicePlayRefusal
import galledor.messenger.ui.VoicePlayback
import galledor.messenger.ui.VoicePlayerPort
import galledor.messenger.ui.VoiceRate

/**
 * Shared audio-playback state so a voice message yields the moment another
 * starts.
 */
class AudioPlayerStore(
    private val port: VoicePlayerPort? = null,
    scope: CoroutineScope? = null,
) {
    val playingId: MutableState<String?> = mutableStateOf(null)

    /** Message whose progress is displayed (remembers position for resume). */
    val currentId: MutableState<String?> = mutableStateOf(null)
    val progress: MutableState<Float> = mutableStateOf(0f)

    /** Playback rate toggle (x2). */
    val fast: MutableState<Boolean> = mutableStateOf(false)

    /** Port playback rate (used when a port is present). */
    val rate: MutableState<VoiceRate> = mutableStateOf(VoiceRate.X1)

    /** Why the last voice play was refused; null when the last play started. */
    val refusal: MutableState<VoicePlayRefusal?> = mutableStateOf(null)
    val shared: MutableState<VoicePlayback?> = mutableStateOf(null)

    init {
        // Both values are required. A port given without a scope still receives commands, but its
        // updates never reach this state.
        if (port != null && scope != null) {
            scope.launch { port.playback.collect { v -> apply(v) } }
        }
    }

    private fun apply(v: VoicePlayback?) {
        shared.value = v
        currentId.value = v?.messageId
        playingId.value = if (v?.isPlaying == true) v.messageId else null
        // Example: 3000 ms into a 12000 ms message gives 0.25. A null playback or a zero duration
        // gives 0.
        progress.value = if (v != null && v.durationMs > 0) {
            (v.positionMs.toFloat() / v.durationMs).coerceIn(0f, 1f)
        } else {
            0f
        }
        if (v != null) rate.value = v.rate
    }

    val rateLabel: String
        get() = if (port != null) when (rate.value) {
            VoiceRate.X1 -> "1×"; VoiceRate.X1_5 ->
            if (L.language == AppLanguage.RU) "1,5×" else "1.5×"; VoiceRate.X2 -> "2×"
        } else if (fast.value) "2×" else "1×"

    fun toggleFast() {
        if (port != null) {
            // Moves to the next VoiceRate entry and wraps from the last entry back to the first.
            val next = VoiceRate.entries[(VoiceRate.entries.indexOf(rate.value) + 1) % VoiceRate.entries.size]
            rate.value = next; port.setRate(next); return
        }
        fast.value = !fast.value
        // Changes the speed of a message that is already playing. A failure here is ignored, and
        // the flag is still used on the next start.
        player?.let { p ->
            runCatching { p.playbackParams = p.playbackParams.setSpeed(if (fast.value) 2f else 1f) }
        }
    }

    // --- Shared-transport controls (no-ops without a port) ---
    fun pauseShared() { if (playingId.value != null && port != null) port.pause() }
    fun closeShared() { port?.close() }
    fun seekShared(fraction: Float) {
        val v = shared.value ?: return
        // Example: a fraction of 0.5 on a 60000 ms message seeks to 30000 ms.
        port?.seek((fraction.coerceIn(0f, 1f) * v.durationMs).toLong())
    }

    fun toggle(ctx: Context, id: String, uri: String?, attachmentId: String? = null) {
        // Route voice playback through the port when one is available.
        if (port != null && attachmentId != null) {
            when {
                // Tapping the message that is playing pauses it. Any other id asks the port to
                // play, which returns a refusal reason, or null when playback started.
                playingId.value == id -> port.pause()
                else -> {
                    val r = port.play(id, attachmentId)
                    refusal.value = r // null = started
                    if (r != null) Diagnostics.log("voice.play.refused", r.name)
                }
            }
            return
        }
        // On the local path, tapping the playing message stops it completely instead of pausing
        // it.
        if (playingId.value == id) { stop(); return }
        stop()
        if (uri == null) {
            Diagnostics.log("audio.play", "no file")
            notifyUser(ctx, L.t("media.notDownloaded"))
            return
        }
        val p = MediaPlayer()
        try {
            p.setDataSource(ctx, shareableUri(ctx, uri))
            p.prepare()
            p.playbackParams = p.playbackParams.setSpeed(if (fast.value) 2f else 1f)
            p.start()
        } catch (e: Throwable) {
            // Any failure (unsupported formats too) is reported instead of crashing.
            Diagnostics.log("audio.play.error", e.javaClass.simpleName)
            // This player was never stored in player, so stop could not reach it, and it is
            // released here.
            p.release()
            notifyUser(ctx, L.t("audio.playFailed"))
            return
        }
        p.setOnCompletionListener { stop() }
        player = p
        localId = id
        playingId.value = id
        currentId.value = id
        ticker = CoroutineScope(Dispatchers.Main).launch {
            // The loop ends by itself once playingId is cleared.
            while (playingId.value != null) {
                delay(100)
                player?.let { if (it.duration > 0) progress.value = it.currentPosition.toFloat() / it.duration }
            }
        }
    }

    fun stop() {
        player?.let {
            try { it.stop() } catch (_: Throwable) {}
            it.release()
        }
        player = null
        ticker?.cancel()
        // State is cleared only for the id this player owned, so ids set by port updates stay
        // untouched.
        localId?.let { id ->
            localId = null
            if (playingId.value == id) playingId.value = null
            // Stopping resets the bar.
            if (currentId.value == id) { currentId.value = null; progress.value = 0f }
        }
    }

    private var player: MediaPlayer? = null
    private var ticker: Job? = null

    /** Which id the local MediaPlayer instance belongs to. */
    private var localId: String? = null
}
