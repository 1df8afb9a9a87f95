/*
 * Handles the app's own package being replaced by logging the new version name and code, then
 * posting the update notice.
 */
package galledor.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import galledor.messenger.core.CoreLog
import galledor.messenger.core.SelfUpdateNotice

/**
 * Приложение только что обновили: пишет об этом в журнал и показывает
 * уведомление об обновлении.
 */
class AppUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        CoreLog.i("UPDATE", "приложение обновлено до ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        SelfUpdateNotice.post(ctx)
    }
}
