/*
 * WebRTC field trials given in the launch intent (extra "field_trials", the library's
 * "Name/Group/" string). The last value given is kept in preferences, because the factory may be
 * built before the activity sees its intent; an empty value clears it.
 */
package galledor.messenger.core

import android.content.Context
import android.content.Intent

/** Экспериментальные параметры WebRTC из интента запуска. */
object FieldTrials {
    private const val EXTRA = "field_trials"

    fun fromIntent(ctx: Context, intent: Intent?) {
        val trials = intent?.getStringExtra(EXTRA) ?: return
        prefs(ctx).edit().putString(EXTRA, trials).apply()
        CoreLog.i("CALL", "field trials из интента: ${trials.ifEmpty { "сброшены" }}")
    }

    /** Строка для фабрики соединений или null, если параметров нет. */
    fun forFactory(ctx: Context): String? = prefs(ctx).getString(EXTRA, null)?.takeIf { it.isNotEmpty() }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("core.field_trials", Context.MODE_PRIVATE)
}
