/*
 * Turns pairs of consecutive receive-stream stat samples into audio-quality figures. Each pair
 * call adds counter deltas to both the window tallies and the call-wide tallies. closeWindow turns
 * the window tallies into a percentage and milliseconds, folds them into the call maxima, the
 * stall count and the jitter list, then zeroes the window. result reads only call-wide state, so
 * it can be called at any point, usually after the last window has closed.
 */
package galledor.messenger.core

import kotlin.math.abs

/**
 * Cross-stream audio-quality accumulators and per-window ratio computation.
 * Holds two independent tallies fed by [pair]:
 *
 *  - `w*` — the current window ([closeWindow] computes the per-window
 *    ratios and resets only these);
 *  - `c*` — the whole call ([result] reads these; jitter samples are kept
 *    here un-reset, the max jb and stall counts are maintained per window
 *    inside [closeWindow]).
 */
class AudioQualityTrace {

    /** Ratios computed for one closed window. */
    class Window(
        val hasAudio: Boolean,
        /** Concealed-sample share of the window, percent; null if unknown. */
        val concealPct: Double?,
        /** Window mean jitter buffer delay, ms; null if unknown. */
        val jbMs: Double?,
    ) {
        /** The "field=value" log fragments for this window. */
        fun logFields(): String =
            "conceal_pct=" + AudioQuality.f1(AudioQuality.value(concealPct, AudioQuality.CONCEAL_MAX)) +
                " jb_ms=" + AudioQuality.f1(AudioQuality.value(jbMs, AudioQuality.JB_MAX_MS))
    }

    /**
     * Counts total-sample deltas even when the concealed delta is missing; it only decides whether
     * the window had audio and is not the concealment denominator.
     */
    private var wTot = 0.0
    private var wConc = 0.0
    /**
     * Concealment denominator, grown only together with wConc so the ratio never pairs a known
     * total with an unknown concealed count.
     */
    private var wConcTot = 0.0
    private var wJbDelay = 0.0
    private var wJbEmit = 0.0
    /**
     * Tells a window with no usable total delta apart from one whose delta was zero; both give
     * hasAudio false.
     */
    private var wTotKnown = false

    private var cConc = 0.0
    private var cConcTot = 0.0
    private var cJbDelay = 0.0
    private var cJbEmit = 0.0
    /**
     * Raw jitter seconds from audio windows only; never cleared, so the percentile and the max
     * cover the whole call.
     */
    private val jitters = ArrayList<Double>()

    private var concMax: Double? = null
    private var jbMax: Double? = null
    /**
     * Counts windows whose concealment was above 5 percent; concWindows counts windows with any
     * known concealment, so result can report null stalls when there were none.
     */
    private var stall = 0
    private var concWindows = 0

    /** Accumulate one receiving RTP pair. Every delta needs both samples to
     *  be present and finite; a regressed counter drops only the deltas
     *  that depend on it. */
    fun pair(a: CallStatsSample.Stream?, b: CallStatsSample.Stream?) {
        val dTot = delta(a?.totalSamples, b?.totalSamples)
        if (dTot != null) {
            wTot += dTot
            wTotKnown = true
        }
        val dConc = delta(a?.concealed, b?.concealed)
        if (dTot != null && dConc != null) {
            wConc += dConc
            wConcTot += dTot
            cConc += dConc
            cConcTot += dTot
        }
        // Delay and emitted count must both advance validly, otherwise the pair adds to neither,
        // which keeps the delay sum and its divisor aligned.
        val dJbDelay = delta(a?.jbDelay, b?.jbDelay)
        val dJbEmit = delta(a?.jbEmitted, b?.jbEmitted)
        if (dJbDelay != null && dJbEmit != null) {
            wJbDelay += dJbDelay
            wJbEmit += dJbEmit
            cJbDelay += dJbDelay
            cJbEmit += dJbEmit
        }
    }

    /** Close the current window: compute its ratios and roll the call-wide
     *  aggregates. [jitterS] is the remote-inbound jitter in seconds
     *  (raw, unrounded). Resets only the `w*` accumulators. */
    fun closeWindow(jitterS: Double?): Window {
        val hasAudio = wTotKnown && wTot > 0
        // Example: wConc 480 over wConcTot 9600 gives 5.0, which is not counted as a stall because
        // the test is strictly above 5.
        val concealPct = if (hasAudio && wConcTot > 0) 100.0 * wConc / wConcTot else null
        // Example: 12.0 of accumulated delay over 240 emitted samples gives 1000 * 12 / 240 = 50
        // ms.
        val jbMs = if (hasAudio && wJbEmit > 0) 1000.0 * wJbDelay / wJbEmit else null
        if (hasAudio) {
            if (concealPct != null) {
                concMax = maxOf(concMax ?: concealPct, concealPct)
                concWindows++
                if (concealPct > AudioQuality.STALL_PCT) stall++
            }
            if (jbMs != null) jbMax = maxOf(jbMax ?: jbMs, jbMs)
            // Jitter from a window without audio is dropped, and so is a NaN or infinite value.
            if (jitterS != null && jitterS.isFinite()) jitters.add(jitterS)
        }
        wTot = 0.0
        wTotKnown = false
        wConc = 0.0
        wConcTot = 0.0
        wJbDelay = 0.0
        wJbEmit = 0.0
        return Window(hasAudio, concealPct, jbMs)
    }

    /** Whole-call quality, every field clamped to its range. */
    fun result(): AudioQuality = AudioQuality(
        concealAvg = AudioQuality.value(
            if (cConcTot > 0) 100.0 * cConc / cConcTot else null, AudioQuality.CONCEAL_MAX,
        ),
        concealMax10 = AudioQuality.value(concMax, AudioQuality.CONCEAL_MAX),
        jbAvg = AudioQuality.value(
            if (cJbEmit > 0) 1000.0 * cJbDelay / cJbEmit else null, AudioQuality.JB_MAX_MS,
        ),
        jbMax10 = AudioQuality.value(jbMax, AudioQuality.JB_MAX_MS),
        stallWin = if (concWindows > 0) stall.coerceIn(0, AudioQuality.STALL_MAX) else null,
        jitterP95 = AudioQuality.value(CallStatsLog.percentile(jitters, 95)?.times(1000.0), AudioQuality.JITTER_MAX_MS),
        jitterMax = AudioQuality.value(jitters.maxOrNull()?.times(1000.0), AudioQuality.JITTER_MAX_MS),
    )

    /** Index-matched pair delta. null means the samples are missing,
     *  non-finite or regressed. */
    private fun delta(a: Double?, b: Double?): Double? {
        // Example: 100 then 90 is a regression and gives null; 100 then 100 gives 0.0, which still
        // counts as a known delta.
        if (a == null || b == null || !a.isFinite() || !b.isFinite() || b < a) return null
        return b - a
    }
}
