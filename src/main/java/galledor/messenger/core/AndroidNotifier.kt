/*
 * Posts and removes message notifications and plays a short chime while the app is open. The
 * constructor registers two channels: a normal one and a silent one for when the app is in the
 * foreground. show chooses between them through quiet. Notifications are tagged by peer under one
 * fixed ID, so each conversation has at most one notification. A new message replaces it, and
 * clear removes it. Tapping a notification starts MainActivity through openChatIntent with the
 * peer as an extra.
 */
package galledor.messenger.core

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import galledor.messenger.MainActivity
import galledor.messenger.ui.R

class AndroidNotifier(private val ctx: Context) : MessageNotifier {
    private val nm: NotificationManager = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Re-creating an existing channel only updates its name and description. Importance, sound and
     * vibration keep the user's or the first-created settings.
     */
    init {
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL, T("Сообщения", "Messages"),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = T("Новые сообщения", "New messages") },
        )
        // Канал для уведомлений при открытом приложении — без звука и вибрации.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_IN_APP, T("Сообщения в приложении", "Messages while the app is open"),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = T("Окно сверху без звука, когда приложение открыто", "Silent banner while the app is open")
                // A channel's sound and vibration are fixed once it exists, so changing these
                // lines later has no effect on channels already created.
                setSound(null, null)
                enableVibration(false)
            },
        )
    }

    override fun show(peer: String, title: String, text: String, quiet: Boolean) {
        // From Android 13 posting needs a runtime permission. Older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            CoreLog.e("NOTIFY", "уведомление не показано: нет разрешения на уведомления (Android 13+)")
            return
        }
        // Catches the case where the user turned off all notifications for the app.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
            CoreLog.e("NOTIFY", "уведомление не показано: уведомления приложения выключены")
            return
        }
        // PendingIntents that differ only in extras count as the same one, so the per-peer request
        // code stops UPDATE_CURRENT on one chat from overwriting another chat's peer extra.
        val tap = PendingIntent.getActivity(
            ctx, peer.hashCode(), openChatIntent(ctx, peer),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // quiet selects the silent channel used while the app is open.
        val n = NotificationCompat.Builder(ctx, if (quiet) CHANNEL_IN_APP else CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_messenger)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // A SecurityException from notify is logged instead of propagating to the caller.
        try {
            NotificationManagerCompat.from(ctx).notify(peer, ID, n)
        } catch (e: SecurityException) {
            CoreLog.e("NOTIFY", "уведомление не показано: ${e.message}")
        }
    }

    override fun chime() {
        val am = ctx.getSystemService(AudioManager::class.java)
        // The chime plays only in normal ringer mode. Silent, vibrate, or no AudioManager all skip
        // it.
        if (am == null || am.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            CoreLog.i("NOTIFY", "короткий звук не сыгран: телефон в беззвучном режиме или на вибрации")
            return
        }
        // Короткий сигнал о новом сообщении при открытом приложении.
        val mp = MediaPlayer.create(ctx, galledor.messenger.R.raw.tone_in_app,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            am.generateAudioSessionId())
        if (mp == null) {
            CoreLog.e("NOTIFY", "короткий звук не сыгран: проигрыватель не создан (tone_in_app)")
            return
        }
        // Nothing keeps a reference to the player, so it releases itself when playback completes.
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    /**
     * Uses the same tag and ID as show, so only this peer's notification is removed.
     */
    override fun clear(peer: String) {
        NotificationManagerCompat.from(ctx).cancel(peer, ID)
    }

    /**
     * Removes every notification this app has posted.
     */
    override fun clearAll() {
        NotificationManagerCompat.from(ctx).cancelAll()
    }

    companion object {
        /**
         * Channel IDs persist on the device. A different ID would create a new channel alongside
         * the old one.
         */
        const val CHANNEL = "messages"
        const val CHANNEL_IN_APP = "messages_in_app"
        /**
         * One fixed ID is enough because the peer tag tells notifications apart.
         */
        private const val ID = 1

        /**
         * Intent, открывающий приложение на чате с [peer]; для `unknown` чат не указывается.
         */
        fun openChatIntent(ctx: Context, peer: String): Intent =
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ctx, MainActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                .also { if (peer != "unknown") it.putExtra(EXTRA_CONVERSATION, peer) }

        /**
         * Key under which openChatIntent stores the peer.
         */
        const val EXTRA_CONVERSATION = "conversation"
    }
}
