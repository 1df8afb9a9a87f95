/*
 * Holds the fixed set of thermal level strings, their ascending order, and the mapping from
 * Android thermal status codes. norm reduces any foreign string to UNKNOWN, and rank gives UNKNOWN
 * -1. As a result, an unmeasured level never counts as FAIR or higher in comparisons.
 */
package galledor.messenger.core

/**
 * Уровень теплового состояния устройства — **чистая логика**, без Android-типов. Уровни — строки;
 * из android `PowerManager.THERMAL_STATUS_*` их получает [fromAndroid].
 *
 * `UNKNOWN` — источника нет: честно писать «неизвестно», а не `nominal` (иначе «устройство не
 * грелось» и «не смогли измерить» неотличимы).
 */
internal object ThermalLevel {

    /**
     * These strings are written as-is into logs and JSON, so changing one changes the output
     * format.
     */
    const val NOMINAL = "nominal"
    const val FAIR = "fair"
    const val SERIOUS = "serious"
    const val CRITICAL = "critical"

    /** Источника нет — писать «неизвестно», а не [NOMINAL] (иначе «не грелось» и «не измерили» неотличимы). */
    const val UNKNOWN = "?"

    /** По возрастанию. */
    val ORDER = listOf(NOMINAL, FAIR, SERIOUS, CRITICAL)

    /**
     * ALL includes UNKNOWN, so norm passes "?" through unchanged while still rejecting any other
     * string.
     */
    val ALL = ORDER.toSet() + UNKNOWN

    /** [status] — android `PowerManager.THERMAL_STATUS_*`; три верхних значения сводятся в один [CRITICAL]. */
    fun fromAndroid(status: Int): String = when (status) {
        0 -> NOMINAL               // THERMAL_STATUS_NONE
        1 -> NOMINAL               // THERMAL_STATUS_LIGHT
        2 -> FAIR                  // THERMAL_STATUS_MODERATE
        3 -> SERIOUS               // THERMAL_STATUS_SEVERE
        4, 5, 6 -> CRITICAL        // CRITICAL / EMERGENCY / SHUTDOWN → один верх
        else -> UNKNOWN            // неизвестное значение — честно «не измерили»
    }

    /** Принимает уровень только из замкнутого множества ([ALL]) — иначе [UNKNOWN]. */
    fun norm(level: String?): String = level?.takeIf { it in ALL } ?: UNKNOWN

    /** Место на шкале [ORDER]; для уровня вне её (в том числе [UNKNOWN]) — -1. */
    fun rank(level: String): Int = ORDER.indexOf(level)
}
