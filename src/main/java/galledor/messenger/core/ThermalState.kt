/*
 * Holds a call's thermal summary and renders it as JSON and as a log line. A missing time becomes
 * the string "?", so a JSON key such as serious_s holds either a number or a string. Readers must
 * accept both.
 */
package galledor.messenger.core

import org.json.JSONObject

/**
 * Итог теплового состояния вызова, без Android-типов, как [ThermalLevel]: уровень на старте,
 * худший уровень и сколько секунд провели в SERIOUS и выше / FAIR и выше.
 */
data class ThermalState(
    /** Уровень на старте вызова. */
    val start: String,
    /** Худший уровень за вызов. */
    val max: String,
    /** Сколько секунд сидели в SERIOUS и выше. `null` = не измерили. */
    val seriousS: Long?,
    /** То же для FAIR и выше. `null` = не измерили. */
    val fairS: Long?,
) {
    /** Поля в JSON; отсутствующие времена пишутся как [ThermalLevel.UNKNOWN]. */
    fun toJson(): JSONObject = JSONObject()
        .put("start", start)
        .put("max", max)
        .put("serious_s", seriousS ?: ThermalLevel.UNKNOWN)
        .put("fair_s", fairS ?: ThermalLevel.UNKNOWN)

    /** Те же поля одной строкой для лога. */
    fun logFields(): String =
        "therm=$start/$max serious_s=${seriousS ?: ThermalLevel.UNKNOWN} fair_s=${fairS ?: ThermalLevel.UNKNOWN}"

    /**
     * ThermalTrace clamps its seconds to SECONDS_MAX. FIELDS lists exactly the keys toJson writes,
     * so both must change together.
     */
    companion object {
        /** Потолок секунд в одном поле — сутки. */
        const val SECONDS_MAX = 24 * 3600L

        /** Ключи [toJson]. */
        val FIELDS = setOf("start", "max", "serious_s", "fair_s")

        /** Нет источника — `null`-времена + неизвестные уровни (честно «не измерили», не «нагрелось на 0»). */
        val NONE = ThermalState(ThermalLevel.UNKNOWN, ThermalLevel.UNKNOWN, null, null)
    }
}
