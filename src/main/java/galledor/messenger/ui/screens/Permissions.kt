/*
 * Records whether permission onboarding has been finished, using an appearance-prefs flag. It also
 * checks whether a PermissionKind is granted and opens the app's page in system settings.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import galledor.messenger.ui.Stores
import galledor.messenger.ui.appearancePrefsFlag
import galledor.messenger.ui.setAppearancePrefsFlag

/** Онбординг разрешений + проверка/настройки. */
object Permissions {
    /**
     * The reader and the writer use the same key string, so a rename must change both.
     */
    fun onboardingDone(stores: Stores) = stores.appearancePrefsFlag("permissions.onboardingDone")
    fun setOnboardingDone(stores: Stores) = stores.setAppearancePrefsFlag("permissions.onboardingDone", true)

    fun isGranted(ctx: Context, k: PermissionKind): Boolean {
        // A kind with no manifest permission, such as NOTIFICATIONS before Android 13, always
        // counts as granted without asking the system.
        val m = k.manifest ?: return true
        return ContextCompat.checkSelfPermission(ctx, m) == PackageManager.PERMISSION_GRANTED
    }

    /** Системные настройки приложения. */
    fun openSettings(ctx: Context) = ctx.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
