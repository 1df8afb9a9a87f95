/*
 * Receives the package installer's result for the self-update session (the PendingIntent that
 * AndroidApkInstaller commits with) and hands it to the app's updater: the status, its message and,
 * when the user has to confirm, the installer's confirmation intent.
 */
package galledor.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import galledor.messenger.core.CoreLog

class SelfUpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val updater = (context.applicationContext as? MessengerApp)?.selfUpdater
        if (updater == null) {
            CoreLog.e("UPDATE", "итог установщика (статус $status) пришёл, а самообновления нет")
            return
        }
        updater.onInstallResult(
            status,
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java),
        )
    }
}
