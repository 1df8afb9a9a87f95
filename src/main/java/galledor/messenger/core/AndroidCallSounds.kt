/*
 * Plays call audio: a looping ringback tone and one-shot outcome tones from raw resources through
 * MediaPlayer, and the device ringtone for incoming calls. Only one sound plays at a time, because
 * ringIncoming and play both call stop first. player and ring hold whatever is currently playing.
 * Each field is cleared before its object is stopped, so a late callback from an old player cannot
 * touch a newer one.
 */
package galledor.messenger.core

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import galledor.messenger.R

/**
 * Звуки звонка: гудки и сигналы исхода — `MediaPlayer` из ресурсов,
 * входящий — системная мелодия звонка.
 */
class AndroidCallSounds(private val ctx: Context) : CallSounds {

    private var player: MediaPlayer? = null
    private var ring: android.media.Ringtone? = null

    override fun ringback() = play(R.raw.tone_ringback, loop = true)

    override fun ringIncoming() {
        stop()
        // Uses the ringtone the user chose, or the system default if there is none. Either lookup
        // may return null.
        val uri = android.media.RingtoneManager
            .getActualDefaultRingtoneUri(ctx, android.media.RingtoneManager.TYPE_RINGTONE)
            ?: android.media.RingtoneManager
                .getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE)
        val r = uri?.let { android.media.RingtoneManager.getRingtone(ctx, it) }
        // When no ringtone exists the call stays silent. ring is already null from stop().
        if (r == null) {
            CoreLog.e("CALL", "звук: мелодия входящего не найдена — входящий без звука (экран показан)")
            return
        }
        // The ringtone usage makes the sound follow the ringer volume rather than media volume.
        r.audioAttributes = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // Looping exists only on P and later, so on older versions the ringtone plays once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) r.isLooping = true
        r.play()
        ring = r
        CoreLog.i("CALL", "звук: мелодия входящего")
    }

    override fun outcome(reason: String?, isCaller: Boolean) {
        // Completed and failed calls get a tone on both sides, while busy-type and unanswered
        // outcomes get one only for the caller. For example, outcome("busy", false) gives 0.
        val res = when (reason) {
            "completed" -> R.raw.tone_end                          // разговор состоялся — у обеих
            "failed" -> R.raw.tone_fail                            // провал — у обеих
            "rejected", "busy" -> if (isCaller) R.raw.tone_busy else 0
            "unavailable", "no_answer" -> if (isCaller) R.raw.tone_chime else 0
            else -> 0                                              // прочее — молчим
        }
        // A result of 0 still calls stop, so any ringback or ringtone ends silently.
        if (res == 0) stop() else play(res, loop = false)
    }

    private fun play(res: Int, loop: Boolean) {
        stop()
        val name = ctx.resources.getResourceEntryName(res)   // для видимой диагностики
        // Voice-communication usage routes the tone like call audio, and a fresh audio session is
        // generated for each player.
        val mp = MediaPlayer.create(
            ctx,
            res,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
            AudioManager.AUDIO_SESSION_ID_GENERATE,
        )
        if (mp == null) {   // ресурс не открылся
            CoreLog.e("CALL", "звук: не открыт $name")
            return
        }
        mp.isLooping = loop
        // One-shot players release themselves when finished. The identity check avoids clearing a
        // newer player started in the meantime.
        if (!loop) mp.setOnCompletionListener {
            if (player === mp) player = null
            mp.release()
        }
        mp.start()
        player = mp
        CoreLog.i("CALL", "звук: $name${if (loop) " (повтор)" else ""}")
    }

    override fun stop() {
        player?.let {
            player = null
            // stop can throw IllegalStateException for a player in an unstoppable state. release
            // still runs after it.
            try {
                it.stop()
            } catch (e: IllegalStateException) {
                CoreLog.e("CALL", "звук: остановка — ${e.message}")
            }
            it.release()
        }
        ring?.let { ring = null; it.stop() }
    }
}
