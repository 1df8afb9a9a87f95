/*
 * Makes the location decisions and holds no state. pickCached filters candidate fixes through
 * cachedUsable and returns the index of the one with the smallest error. classify maps an accepted
 * fix to a Quality. accuracyText builds the accuracy label through a string lookup that the caller
 * supplies.
 */
package galledor.messenger.ui.screens

import kotlin.math.ceil

/**
 * Чистая логика решений фичи «Место»: что принять за точку, какое качество ей дать и
 * как подписать точность.
 */
object LocationPolicy {

    /** Максимальный возраст кэша, при котором он ещё считается свежим, секунды. */
    const val CACHED_MAX_AGE_S = 60L

    /**
     * «Точное» — то, что честно назвать точным: погрешность не больше этого порога. Грубее —
     * подпись «неточная».
     */
    const val EXACT_MAX_ACCURACY_M = 100f

    /** Максимальная погрешность кэша, метры. */
    const val CACHED_MAX_ACCURACY_M = 50f

    /** Время ожидания fix'а, миллисекунды. */
    const val WAIT_MS = 15_000L

    /** Порог перехода «м → км». */
    const val KM_FROM_M = 1_000f

    /** Качество точки. */
    enum class Quality { EXACT, ROUGH_ACCESS, INACCURATE }

    /** Кандидат: точность и возраст отдельно. */
    data class Fix(val accuracyM: Float?, val ageS: Long)

    /**
     * Годится ли кэш стать результатом. Без точности не годится — нечем подписать точность.
     */
    fun cachedUsable(f: Fix): Boolean =
        f.ageS in 0..CACHED_MAX_AGE_S && f.accuracyM != null && f.accuracyM <= CACHED_MAX_ACCURACY_M

    /**
     * Индекс годного кэша с наименьшей погрешностью; при равной погрешности — первый из списка.
     * Свежесть здесь — дело [cachedUsable].
     */
    fun pickCached(fixes: List<Fix>): Int? =
        fixes.withIndex()
            .filter { cachedUsable(it.value) }
            .minByOrNull { it.value.accuracyM!! }
            ?.index

    /**
     * Качество принятой точки. Без fine-доступа — [Quality.ROUGH_ACCESS]; точное — только с
     * известной погрешностью не больше [EXACT_MAX_ACCURACY_M], иначе [Quality.INACCURATE].
     */
    fun classify(fineGranted: Boolean, f: Fix): Quality = when {
        // This check runs first, so without fine access the result is ROUGH_ACCESS even when the
        // accuracy would pass, for example a 20 m fix.
        !fineGranted -> Quality.ROUGH_ACCESS
        // The limit is inclusive: 100 m gives EXACT and 100.5 m gives INACCURATE. An unknown
        // accuracy never counts as exact.
        f.accuracyM == null || f.accuracyM > EXACT_MAX_ACCURACY_M -> Quality.INACCURATE
        else -> Quality.EXACT
    }

    /**
     * Подпись точности. Нет значения → «точность неизвестна».
     */
    fun accuracyText(accuracyM: Float?, ru: Boolean, fmt: (String) -> String): String {
        // A null accuracy returns before any rounding, so only the unknown key is looked up.
        if (accuracyM == null) return fmt("location.accUnknown")
        // Below 1000 m the metre key is used with the value rounded up, so 999.2 m shows as 1000
        // metres and not as kilometres.
        return if (accuracyM < KM_FROM_M) {
            fmt("location.accM").replace("%@", ceil(accuracyM).toInt().toString())
        } else {
            // Один знак после запятой, округление всегда вверх; целое число км — без дробной части.
            val km = ceil(accuracyM / KM_FROM_M * 10f) / 10f
            // For example, 1234 m gives ceil(12.34) = 13, which is 1.3 km. 2000 m gives 2.0, which
            // is shown as 2 because the fraction is zero.
            val n = if (km % 1f == 0f) km.toInt().toString() else {
                val s = km.toString()
                // Russian text uses a decimal comma, so 1.3 becomes 1,3. Other languages keep the
                // point.
                if (ru) s.replace('.', ',') else s
            }
            // The looked-up text must contain %@, which is replaced by the formatted number.
            fmt("location.accKm").replace("%@", n)
        }
    }
}
