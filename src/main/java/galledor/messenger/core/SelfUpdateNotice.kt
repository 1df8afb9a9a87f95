/*
 * Shows one "updated" notification after the app updates itself, preparing its channel first and
 * logging each reason it cannot be shown. post, refreshChannelName and cancel share the fixed
 * channel id and notification id, so a new post replaces the old one and cancel removes it.
 */
package galledor.messenger.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import galledor.messenger.ui.R

/**
 * Уведомление «Обновлено» после самообновления: канал app_updates, постоянный id.
 * Если показать нельзя — ошибка в журнал.
 */
object SelfUpdateNotice {
    private const val CHANNEL = "app_updates"
    private const val ID = 7301

    /** Показывает уведомление об обновлении; при невозможности пишет ошибку в журнал. */
    fun post(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm == null) {
            CoreLog.e("UPDATE", "служба уведомлений недоступна — «Обновлено» не показано")
            return
        }
        // An existing channel is passed to renameChannel with the current-language name; a missing
        // one is created with default importance.
        if (nm.getNotificationChannel(CHANNEL) != null) nm.renameChannel(CHANNEL, channelName())
        else nm.createNotificationChannel(NotificationChannel(CHANNEL, channelName(), NotificationManager.IMPORTANCE_DEFAULT))
        // This check comes after the channel step, so the channel exists even when nothing is
        // posted.
        if (!nm.areNotificationsEnabled()) {
            CoreLog.e("UPDATE", "уведомления выключены — «Обновлено до 0.8.28» не показано")
            return
        }
        // Null when the package has no launcher activity; posting stops there.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        if (open == null) {
            CoreLog.e("UPDATE", "нет экрана запуска — «Обновлено» не показано")
            return
        }
        // FLAG_IMMUTABLE is required for pending intents on newer Android targets;
        // FLAG_UPDATE_CURRENT with request code 0 refreshes any earlier intent instead of stacking
        // a new one.
        val enter = PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_messenger)
            .setContentTitle(T("Обновлено до 0.8.28", "Updated to 0.8.28"))
            .setContentText(T("Нажмите, чтобы открыть", "Tap to open"))
            .setContentIntent(enter)
            .setAutoCancel(true)
            .build()
        // setAutoCancel removes the notification once tapped.
        nm.notify(ID, n)
        CoreLog.i("UPDATE", "уведомление «Обновлено до 0.8.28» показано")
    }

    private fun channelName() = T("Обновления приложения", "App updates")

    /** Обновляет имя канала под текущий язык без нового уведомления. */
    fun refreshChannelName(ctx: Context) {
        // Does nothing when the service is unavailable, without logging as post does.
        ctx.getSystemService(NotificationManager::class.java)?.renameChannel(CHANNEL, channelName())
    }

    /** Снимает уведомление. */
    fun cancel(ctx: Context) { ctx.getSystemService(NotificationManager::class.java)?.cancel(ID) }
}
