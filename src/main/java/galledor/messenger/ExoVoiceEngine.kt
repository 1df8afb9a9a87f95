/*
 * VoiceEngine over ExoPlayer. The player and its MediaSession are made on the first start, on the
 * main thread, and then live as long as the process. The session is what VoicePlaybackService shows
 * in the media notification; its buttons and those of the lock screen and headsets go to remote,
 * so the core decides what they do, and "next" is offered only while setHasNext says so. Ending,
 * errors, and the pauses the system makes (audio focus taken, headphones pulled) go to events.
 */
package galledor.messenger

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.io.File
import galledor.messenger.core.CoreLog
import galledor.messenger.core.VoiceEngine

/** Голосовые на ExoPlayer с медиа-сессией для уведомления и внешних пультов. */
class ExoVoiceEngine(private val ctx: Context) : VoiceEngine {

    override var events: VoiceEngine.Events? = null
    override var remote: VoiceEngine.Remote? = null

    private var exo: ExoPlayer? = null
    private var sessionPlayer: SessionPlayer? = null
    private var hasNext = false

    /** Сессия воспроизведения; null, пока ничего не играло. */
    var sessionIfCreated: MediaSession? = null
        private set

    override val positionMs: Long get() = exo?.currentPosition ?: 0L
    override val durationMs: Long get() = exo?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) events?.onEnded()
        }

        override fun onPlayerError(error: PlaybackException) {
            events?.onError(error.errorCodeName)
        }

        // Only the system's pauses are reported; the core's own pause comes back as a user request.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) return
            when (reason) {
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> events?.onInterrupted("звук забрало другое приложение")
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> events?.onInterrupted("наушники отключены")
            }
        }

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
            if (playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS) {
                events?.onInterrupted("звук на время забрало другое приложение")
            }
        }
    }

    override fun start(file: File, speed: Float, title: String, subtitle: String): Boolean {
        if (!file.canRead()) return false
        val p = player()
        p.setMediaItem(
            MediaItem.Builder()
                .setUri(Uri.fromFile(file))
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(subtitle).build())
                .build(),
        )
        p.setPlaybackSpeed(speed)
        p.prepare()
        p.play()
        // The app's session service (VoicePlaybackService) shows the notification; starting it again
        // while it runs is harmless.
        try {
            ctx.startService(Intent(MediaSessionService.SERVICE_INTERFACE).setPackage(ctx.packageName))
        } catch (e: IllegalStateException) {
            CoreLog.e("VOICE", "служба голосовых не запущена: ${e.message} — играю без уведомления")
        }
        return true
    }

    override fun stop() {
        exo?.run { stop(); clearMediaItems() }
    }

    override fun pause() {
        exo?.pause()
    }

    override fun resume() {
        exo?.play()
    }

    override fun seekTo(ms: Long) {
        exo?.seekTo(ms)
    }

    override fun setSpeed(speed: Float) {
        exo?.setPlaybackSpeed(speed)
    }

    // The voice-call usage sends the sound to the earpiece instead of the loudspeaker.
    override fun setEarpiece(on: Boolean) {
        exo?.setAudioAttributes(if (on) EARPIECE else SPEAKER, true)
    }

    override fun setHasNext(has: Boolean) {
        if (hasNext == has) return
        hasNext = has
        sessionPlayer?.commandsChanged()
    }

    private fun player(): ExoPlayer = exo ?: ExoPlayer.Builder(ctx)
        .setAudioAttributes(SPEAKER, true)
        .setHandleAudioBecomingNoisy(true)
        .build()
        .also { p ->
            p.addListener(listener)
            exo = p
            val sp = SessionPlayer(p)
            sessionPlayer = sp
            sessionIfCreated = MediaSession.Builder(ctx, sp).build()
        }

    /** Плеер сессии: внешние кнопки идут в [remote], а «следующее» есть, только когда оно есть у ядра. */
    private inner class SessionPlayer(p: Player) : ForwardingPlayer(p) {
        private val listeners = mutableListOf<Player.Listener>()

        override fun addListener(listener: Player.Listener) {
            super.addListener(listener)
            listeners += listener
        }

        override fun removeListener(listener: Player.Listener) {
            super.removeListener(listener)
            listeners -= listener
        }

        override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands().buildUpon()
            .addIf(Player.COMMAND_SEEK_TO_NEXT, hasNext)
            .addIf(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, hasNext)
            .build()

        override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

        override fun play() { remote?.remotePlay() ?: super.play() }

        override fun pause() { remote?.remotePause() ?: super.pause() }

        override fun seekTo(positionMs: Long) { remote?.remoteSeek(positionMs) ?: super.seekTo(positionMs) }

        override fun seekToNext() { remote?.remoteNext() }

        override fun seekToNextMediaItem() { remote?.remoteNext() }

        fun commandsChanged() {
            val commands = availableCommands
            listeners.toList().forEach { it.onAvailableCommandsChanged(commands) }
        }
    }

    private companion object {
        val SPEAKER: AudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        val EARPIECE: AudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_VOICE_COMMUNICATION)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
    }
}
