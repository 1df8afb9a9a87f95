/*
 * Reports the device's thermal status as a ThermalLevel string through PowerManager and pushes
 * level changes to a callback on the main executor. Below API 29, or without a PowerManager, level
 * returns "?" and listen returns a no-op unsubscribe. System statuses that have no known mapping
 * become "?" and are logged.
 */
package galledor.messenger.core

import android.content.Context
import android.os.Build
import android.os.PowerManager

/** [ThermalSource] на [PowerManager]. */
internal class AndroidThermalSource(ctx: Context) : ThermalSource {
    /**
     * The listener runs on this context's main thread.
     */
    private val app = ctx.applicationContext

    private val pm: PowerManager? = app.getSystemService(PowerManager::class.java)

    override fun level(): String {
        // API тепла с 29; раньше уровень неизвестен — «?».
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "?"
        val pm = pm ?: run { CoreLog.e("THERM", "нет PowerManager — тепловой уровень «?»"); return "?" }
        val status = pm.currentThermalStatus
        return ThermalLevel.fromAndroid(status).also {
            if (it == "?") CoreLog.e("THERM", "неизвестный уровень системы $status — «?»")
        }
    }

    override fun listen(onChange: (String) -> Unit): () -> Unit {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return {}
        val pm = pm ?: run { CoreLog.e("THERM", "нет PowerManager — смены уровня не отслеживаются"); return {} }
        // OnThermalStatusChangedListener есть только с API 29.
        val listener = PowerManager.OnThermalStatusChangedListener { status ->
            ThermalLevel.fromAndroid(status).also {
                if (it == "?") CoreLog.e("THERM", "неизвестный уровень системы $status — «?»")
            }.let(onChange)
        }
        // The one-argument form calls back on the main thread of the context.
        pm.addThermalStatusListener(listener)
        // The returned function removes this exact listener instance, and calling it is the only
        // way to stop the callbacks.
        return { pm.removeThermalStatusListener(listener) }
    }
}
