/*
 * Ties voice playback to where the phone is held. listen subscribes to the proximity sensor and
 * reports near or far. screenOff holds or releases a proximity wake lock so the screen goes dark
 * at the ear. headphones says whether a headset output is connected. Every listen call first
 * clears the shared listener and check hook, so at most one subscription exists at a time.
 */
package galledor.messenger

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import galledor.messenger.core.CoreLog
import galledor.messenger.core.EarPort

// Слух для голосовой: датчик приближения, гашение экрана у уха через
// PROXIMITY_SCREEN_OFF_WAKE_LOCK и проверка подключённых наушников.
class AndroidEar(ctx: Context) : EarPort {

    private val sm = ctx.getSystemService(SensorManager::class.java)
    private val sensor = sm?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val am = ctx.getSystemService(AudioManager::class.java)
    /**
     * Null when the power service is missing or this lock level is unsupported; screenOff then
     * only logs. Without reference counting, one release undoes any number of acquires.
     */
    private val lock = ctx.getSystemService(PowerManager::class.java)
        ?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
        ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "galledor:voice-ear")
        ?.apply { setReferenceCounted(false) }
    private val main = Handler(Looper.getMainLooper())
    private var listener: SensorEventListener? = null
    // Для проверки датчика: тот же обработчик показаний, что подписан на датчик.
    internal var feedForCheck: ((Float) -> Unit)? = null
        private set
    internal val maxRangeForCheck: Float? get() = sensor?.maximumRange    // потолок датчика — сводка проверки
    internal val screenOffHeldForCheck: Boolean get() = lock?.isHeld == true  // реально ли экран гасится сейчас

    /**
     * Always drops any earlier subscription first; a null callback just stops listening and counts
     * as success. Returns false when there is no sensor or registration fails, leaving nothing
     * subscribed.
     */
    override fun listen(onNear: ((Boolean) -> Unit)?): Boolean {
        listener?.let { sm?.unregisterListener(it) }
        listener = null
        feedForCheck = null
        onNear ?: return true
        val s = sensor
        if (s == null) {
            CoreLog.i("VOICE", "у уха: датчика приближения на телефоне нет — не работает")
            return false
        }
        // Example: readings 5 then 5 report nothing. A following 0 is the first change, so it
        // reports near, because 0 is below NEAR_CM and differs from the maximum range. After that,
        // a reading equal to the maximum range always reports far.
        var prev: Float? = null
        var old = false
        // Сообщаем о положении только после первой смены показаний датчика.
        val feed = { v: Float ->
            if (prev != null && prev != v) old = true
            prev = v
            if (old) onNear(v < NEAR_CM && v != s.maximumRange)
        }
        val l = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) = feed(e.values[0])
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Readings arrive on the main thread through this handler; listener and feedForCheck are
        // set only after registration succeeds.
        if (sm?.registerListener(l, s, SensorManager.SENSOR_DELAY_NORMAL, main) == true) {
            listener = l
            feedForCheck = feed
            return true
        }
        CoreLog.e("VOICE", "у уха: подписка на датчик приближения не удалась — не работает")
        return false
    }

    override fun screenOff(on: Boolean) {
        val w = lock
        if (w == null) {
            if (on) CoreLog.e("VOICE", "у уха: гашение экрана датчиком не поддерживается — экран не гаснет")
            return
        }
        if (on && !w.isHeld) w.acquire()
        // With this flag the screen stays off until the sensor stops reporting an object near.
        if (!on && w.isHeld) w.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
    }

    /**
     * A null AudioManager gives false; only output sinks of the listed wired, Bluetooth and BLE
     * types count.
     */
    override fun headphones(): Boolean =
        am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { it.isSink && it.type in HEADPHONES } == true

    companion object {
        // Ниже этого — считаем возле уха.
        const val NEAR_CM = 5f
        private val HEADPHONES = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET,
        )
    }
}
