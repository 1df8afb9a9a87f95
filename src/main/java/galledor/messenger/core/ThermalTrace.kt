/*
 * Tracks the thermal level during a call from change callbacks and produces a ThermalState. Time
 * is charged to the level that was current since the last change, so accrue must run before the
 * level is switched. result adds the still-open interval without touching the accumulators, so it
 * can be called repeatedly. Any UNKNOWN level makes both times null.
 */
package galledor.messenger.core

import kotlin.math.roundToLong

/**
 * Трейс теплового состояния вызова (чистая логика). Уровень меняется по колбэкам [change],
 * время в FAIR+ и SERIOUS+ копится между сменами.
 */
internal class ThermalTrace(start: String, private val startAt: Long) {

    val start: String = ThermalLevel.norm(start)
    var level: String = this.start
        private set
    private var since: Long = startAt
    private var fairMs: Long = 0
    private var seriousMs: Long = 0
    private var worst: String = this.start
    // Уровень хоть раз был неизвестен -> в итоге не "грелось 0 с", а "не измерено".
    private var unknownSeen: Boolean = this.start == ThermalLevel.UNKNOWN

    /** Колбэк сменил уровень. Возвращает строку для лога или `null`, если уровень тот же. */
    fun change(newLevel: String, now: Long): String? {
        val l = ThermalLevel.norm(newLevel)
        // A repeated level is ignored, so no time is accrued and no log line is produced.
        if (l == level) return null
        // This charges the interval up to now to the outgoing level before it is replaced.
        accrue(now)
        val before = level
        level = l
        // maxOf keeps since from moving backwards if now is earlier than the last change.
        since = maxOf(since, now)
        // Once UNKNOWN is seen, the times become null permanently. A known worst only rises along
        // ORDER.
        if (l == ThermalLevel.UNKNOWN) unknownSeen = true
        else if (worst != ThermalLevel.UNKNOWN && ThermalLevel.rank(l) > ThermalLevel.rank(worst)) worst = l
        // The time is seconds since the call start, rounded. For example, startAt 1000 and now
        // 62500 give 61.5, which prints as 62.
        return CoreLog.format(AREA, "$before → $l t=${((now - startAt) / 1000.0).roundToLong()}")
    }

    /** Итог на момент [now], не меняя накопители. Если уровень хоть раз был неизвестен — времена `null`. */
    fun result(now: Long): ThermalState {
        // For example, FAIR since 10000, now 40000 and fairMs 5000 give fair 35000 (35 s). serious
        // is unchanged.
        val dt = (now - since).coerceAtLeast(0)
        val r = ThermalLevel.rank(level)
        val fair = fairMs + if (r >= ThermalLevel.rank(ThermalLevel.FAIR)) dt else 0L
        val serious = seriousMs + if (r >= ThermalLevel.rank(ThermalLevel.SERIOUS)) dt else 0L
        return ThermalState(
            start = start,
            max = worst,
            seriousS = if (unknownSeen) null else secs(serious),
            fairS = if (unknownSeen) null else secs(fair),
        )
    }

    /** Сложить в накопители время с [since] до [now] по текущему уровню. */
    private fun accrue(now: Long) {
        // A negative interval from an earlier now counts as 0.
        val dt = (now - since).coerceAtLeast(0)
        val r = ThermalLevel.rank(level)
        if (r >= ThermalLevel.rank(ThermalLevel.FAIR)) fairMs += dt
        if (r >= ThermalLevel.rank(ThermalLevel.SERIOUS)) seriousMs += dt
    }

    /** Миллисекунды в секунды, зажатые в пределы от 0 до [ThermalState.SECONDS_MAX]. */
    private fun secs(ms: Long): Long = (ms / 1000.0).roundToLong().coerceIn(0, ThermalState.SECONDS_MAX)

    /**
     * AREA is passed to CoreLog.format as the tag of every change line.
     */
    companion object { const val AREA = "THERM" }
}
