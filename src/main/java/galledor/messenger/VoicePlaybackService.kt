/*
 * Runs the media session service for voice playback. onCreate installs a notification provider on
 * CHANNEL and registers the application's voiceSession, and onGetSession hands that same session
 * to every controller. ensureChannel creates the CHANNEL notification channel, or updates its name
 * if it already exists.
 */
package galledor.messenger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import galledor.messenger.ui.R
import galledor.messenger.core.CoreLog
import galledor.messenger.core.T
import galledor.messenger.core.renameChannel

/**
 * Фоновое воспроизведение голосовых: служба отдаёт медиа-сессию, которую
 * держит [MessengerApp].
 */
class VoicePlaybackService : MediaSessionService() {

    override fun onCreate() {
        super.onCreate()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelId(CHANNEL)
                .build()
                .apply { setSmallIcon(R.drawable.ic_stat_messenger) },
        )
        // Сессию держит приложение; если её нет, ядро не запущено.
        val app = application as MessengerApp
        // The session is read once, after the provider is set. If it is null, onCreate logs an
        // error and returns, so no session is added but the provider stays installed.
        val session = app.voiceSession
        if (session == null) {
            CoreLog.e("VOICE", "служба голосовых: сеанса нет — ядро не запущено")
            return
        }
        addSession(session)
        CoreLog.i("VOICE", "служба голосовых запущена")
    }

    /**
     * The session is re-read on every call rather than cached, so a controller gets null whenever
     * the application holds no session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        (application as MessengerApp).voiceSession

    override fun onDestroy() {
        CoreLog.i("VOICE", "служба голосовых остановлена")
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "voice_playback"

        /** Создаёт канал уведомлений или обновляет его имя под текущий язык. */
        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val name = T("Голосовые сообщения", "Voice messages")
            // An existing channel is not recreated: only renameChannel is called with the new
            // name. So IMPORTANCE_LOW below applies only when the channel is first made.
            if (nm.getNotificationChannel(CHANNEL) != null) {
                nm.renameChannel(CHANNEL, name)
                return
            }
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_LOW),
            )
        }
    }
}
