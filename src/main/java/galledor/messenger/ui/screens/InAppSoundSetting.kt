/*
 * Reads and writes one boolean flag for in-app message sounds in a private SharedPreferences file,
 * returning false when nothing has been stored.
 */
package galledor.messenger.ui.screens

import android.content.Context
import galledor.messenger.ui.Diagnostics

/**
 * In-app message sound toggle, persisted in the shared UI flags
 * SharedPreferences file. Every change is logged to [Diagnostics].
 */
object InAppSoundSetting {
    const val PREFS = "example.ui.flags"
    const val KEY = "in_app_sound"

    /**
     * Off by default.
     */
    const val DEFAULT = false

    fun isOn(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, DEFAULT)

    fun set(ctx: Context, on: Boolean) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // isOn sees the new value right after set.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
        Diagnostics.log("settings.inAppSound", if (on) "on" else "off")
    }
}
