/*
 * Records audio events during a call. Every helper goes through note, which stamps the latest
 * event with the clock time. When a log line is also given, note formats it under AUDIO, appends
 * it to a bounded ring and writes it out. last() reports that latest event with its age in
 * seconds. State lives in this singleton, reset clears only the latest event and not the ring, and
 * clock can be replaced to supply fixed times.
 */
package galledor.messenger.core

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock

/**
 * Кольцо последних событий звука во время звонка и отметка последнего
 * события со временем.
 */
object CallAudioTrail {
    /** Тег лога. */
    const val AREA = "AUDIO"

    /** Сколько строк держим. */
    private const val LINES_KEPT = 50

    // Коды типов устройств есть не во всех минимумах SDK — защитные значения.
    private const val TYPE_BLE_HEADSET = 26
    private const val TYPE_BLE_SPEAKER = 27

    /**
     * Name of the latest event, paired with the clock reading when it was noted; null before the
     * first note and after reset.
     */
    private var last: Pair<String, Long>? = null

    /** Часы; по умолчанию — реальное время с загрузки. */
    var clock: () -> Long = { SystemClock.elapsedRealtime() }

    /**
     * Tagged lines with the oldest first; note trims from the front, so at most 50 remain.
     */
    internal val lines = ArrayDeque<String>()

    /** Сбросить последнее событие. */
    fun reset() {
        last = null
    }

    /**
     * Запомнить событие как «последнее»; строка, если есть, встаёт в кольцо
     * и уходит в лог [AREA].
     */
    fun note(
        event: String,
        line: String? = null,
    ) {
        last = event to clock()
        // An event without a line still updates last, but it never enters the ring or the log.
        if (line == null) return
        val tagged = CoreLog.format(AREA, line)
        lines.addLast(tagged)
        while (lines.size > LINES_KEPT) lines.removeFirst()
        CoreLog.line(tagged)
    }

    /** «Последнее аудио-событие: что(сколько сек назад)». */
    fun last(): String {
        val (what, at) = last ?: return "-"
        // Integer division floors to whole seconds, so 2500 ms ago gives 2. A clock that went
        // backwards is clamped to 0.
        val ago = ((clock() - at) / 1000L).coerceAtLeast(0L)
        return "$what(${ago}с)"
    }

    // Фокус звука потерян или возвращён.
    fun focus(lost: Boolean, who: String) =
        note(
            if (lost) "focus_lost($who)" else "focus_gained($who)",
            if (lost) "фокус звука потерян ($who)" else "фокус звука возвращён ($who)",
        )

    // Смена режима звука.
    fun mode(
        prev: Int?,
        now: Int,
    ) = note("mode(${modeName(now)})", "режим звука: ${prev?.let { modeName(it) } ?: "-"} → ${modeName(now)}")

    // Смена маршрута вывода звука.
    fun route(
        prev: String?,
        now: String,
    ) = note("route($now)", "смена маршрута: был ${prev ?: "-"}, стал $now")

    /**
     * Подключение и отключение устройств звука. Первый снимок — с какими
     * устройствами начался звонок.
     */
    fun devices(
        added: Boolean,
        kinds: List<String>,
        initial: Boolean,
    ) {
        // An empty device list is ignored entirely, so last is left unchanged.
        if (kinds.isEmpty()) return
        val what = kinds.joinToString(",")
        if (initial) note("devices($what)", "устройства звука в начале звонка: $what")
        else note(if (added) "device_added($what)" else "device_removed($what)",
            if (added) "устройство звука подключено: $what" else "устройство звука отключено: $what")
    }

    /** Имя режима звука — в логе и в строке «что стало». */
    fun modeName(m: Int): String =
        when (m) {
            // Modes not listed fall back to "mode" plus the number, so 42 gives mode42.
            AudioManager.MODE_NORMAL -> "normal"
            AudioManager.MODE_RINGTONE -> "ringtone"
            AudioManager.MODE_IN_CALL -> "in_call"
            AudioManager.MODE_IN_COMMUNICATION -> "in_communication"
            AudioManager.MODE_CALL_SCREENING -> "call_screening"
            AudioManager.MODE_CALL_REDIRECT -> "call_redirect"
            AudioManager.MODE_COMMUNICATION_REDIRECT -> "communication_redirect"
            else -> "mode$m"
        }

    /** Код типа устройства → короткое имя; неизвестное — null. */
    fun deviceKind(type: Int): String? =
        when (type) {
            // Wired headsets and headphones both become wired; types not listed return null.
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth_sco"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth_a2dp"
            TYPE_BLE_HEADSET, TYPE_BLE_SPEAKER -> "bluetooth_le"
            AudioDeviceInfo.TYPE_HEARING_AID -> "hearing_aid"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
            else -> null
        }
}
