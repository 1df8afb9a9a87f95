/*
 * Holds one snapshot of audio-quality metrics and renders it in two forms: a nested JSON object
 * and a one-line log suffix. Both forms write "?" for any null field. The companion object adds
 * helpers that clamp a raw number to a ceiling and round it to one decimal, plus fixed ceiling
 * values.
 */
package galledor.messenger.core

import java.util.Locale
import kotlin.math.floor
import org.json.JSONObject

/**
 * Audio-quality snapshot: conceal %, jitter-buffer ms, stalls, network jitter.
 */
data class AudioQuality(
    val concealAvg: Double?,
    val concealMax10: Double?,
    val jbAvg: Double?,
    val jbMax10: Double?,
    val stallWin: Int?,
    val jitterP95: Double?,
    val jitterMax: Double?,
) {
    /** JSON shape: the keys in [FIELDS]; missing values as "?". */
    fun toJson(): JSONObject = JSONObject()
        .put(
            "conceal_pct",
            JSONObject()
                .put("avg", n(concealAvg))
                .put("max10", n(concealMax10)),
        )
        .put(
            "jb_ms",
            JSONObject()
                .put("avg", n(jbAvg))
                .put("max10", n(jbMax10)),
        )
        .put("stall_win", n(stallWin))
        .put(
            "jitter_ms",
            JSONObject()
                .put("p95", n(jitterP95))
                .put("max", n(jitterMax)),
        )

    /** Log suffix; "?" for missing values. */
    fun logFields(): String {
        // stallWin is an Int, so it is printed as a whole number, for example 3 gives "3" and not
        // "3.0".
        val stall = stallWin?.toString() ?: UNKNOWN
        // Each pair prints the average, then the peak. For example, concealAvg 2.36 with a null
        // concealMax10 gives "aq_conceal=2.4/?".
        return "aq_conceal=${f1(concealAvg)}/${f1(concealMax10)} " +
            "aq_jb=${f1(jbAvg)}/${f1(jbMax10)} aq_stall=$stall " +
            "aq_jitter=${f1(jitterP95)}/${f1(jitterMax)}"
    }

    /**
     * round1 moves exact halves toward positive infinity: 1.25 becomes 1.3, and -1.25 becomes
     * -1.2. value maps -3.0 to 0.0, maps 150.0 with max 100.0 to 100.0, and maps NaN to null. f1
     * uses Locale.ROOT so the decimal separator is always a dot.
     */
    companion object {
        /** Placeholder for a missing value in the log and JSON. */
        const val UNKNOWN = "?"

        /** Top-level keys of [toJson]. */
        val FIELDS = setOf("conceal_pct", "jb_ms", "stall_win", "jitter_ms")

        /** Nothing measured. */
        val NONE = AudioQuality(null, null, null, null, null, null, null)

        const val CONCEAL_MAX = 100.0
        const val STALL_MAX = 10_000
        const val STALL_PCT = 5.0
        const val JB_MAX_MS = 10_000.0
        const val JITTER_MAX_MS = 60_000.0

        /** Rounds to one decimal, halves up. */
        fun round1(x: Double): Double = floor(x * 10.0 + 0.5) / 10.0

        /** Clamp to [0, max], round; NaN/Inf → null. */
        fun value(x: Double?, max: Double): Double? =
            x?.takeIf { it.isFinite() }?.coerceIn(0.0, max)?.let { round1(it) }

        /** One decimal for the log; absent → "?". */
        fun f1(v: Double?): String = v?.let { "%.1f".format(Locale.ROOT, it) } ?: UNKNOWN

        /** Absent → "?" in JSON. */
        private fun n(v: Any?): Any = v ?: UNKNOWN
    }
}
