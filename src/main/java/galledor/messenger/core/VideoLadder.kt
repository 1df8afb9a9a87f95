/*
 * Chooses the outgoing video step (720p30, 720p15 or 360p) from repeated available-bandwidth
 * reads, moving only after two reads in a row cross a threshold. While at 360p it times a hold,
 * and after probeAfterMs it probes up to 720p15. A probe ends on recovery, on bad RTT or loss, or
 * after 20 s; a failed probe doubles the wait. Outgoing-rate periods fed to period() detect
 * underuse, which sets holding and stops downward counting. Call startFrom first, then read per
 * sample and takeHoldLine after each read; snapshot and revertTo undo a read.
 */
package galledor.messenger.core

class VideoLadder {
    var step = VideoStep.P720_30
        private set
    /**
     * Consecutive-read counters: each drops to 0 on a read that misses its threshold, and all
     * reset on every move.
     */
    private var lowReads = 0
    private var floorReads = 0
    private var highReads = 0
    private var recoverReads = 0
    /**
     * Start of the current 360p dwell; null while probing, when probing is disallowed, or before a
     * timed read.
     */
    private var holdSinceMs: Long? = null
    /**
     * Start time of the running probe; non-null means probing.
     */
    private var probeStartMs: Long? = null
    /**
     * Dwell at 360p before a probe: 60000 → 120000 → 240000 → 480000 and then stays there on
     * repeated failures; a recovery resets it.
     */
    var probeAfterMs = CallTuning.LADDER_PROBE_AFTER_MS
        private set
    val probing: Boolean get() = probeStartMs != null

    /**
     * Sliding window of at most LADDER_UNDERUSE_PERIODS periods, oldest dropped first.
     */
    private val periods = ArrayDeque<VideoOutPeriod>()

    fun period(p: VideoOutPeriod) {
        // A period without a measured rate clears the window and holding, so the median needs an
        // unbroken run.
        if (p.outKbps == null) {
            resetPeriods()
            return
        }
        periods.addLast(p)
        while (periods.size > CallTuning.LADDER_UNDERUSE_PERIODS) periods.removeFirst()
    }

    private fun resetPeriods() {
        periods.clear()
        holding = false
    }

    fun underuseMedianKbps(): Double? {
        // Null until the window is full. Sorted [300, 400, 500] gives 400; [300, 400, 500, 600]
        // gives 450.
        if (periods.size < CallTuning.LADDER_UNDERUSE_PERIODS) return null
        val sorted = periods.mapNotNull { it.outKbps }.sorted()
        if (sorted.size % 2 == 1) return sorted[sorted.size / 2]
        return (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2.0
    }

    val congested: Boolean
        get() {
            if (periods.size < CallTuning.LADDER_CONGESTION_PERIODS) return false
            // Missing loss counts as 0, so both of the last two periods need loss above 2%.
            return periods.toList().takeLast(CallTuning.LADDER_CONGESTION_PERIODS).all { (it.outLossPct ?: 0.0) > CallTuning.LADDER_CONGESTION_LOSS_PCT }
        }

    var holding = false
        private set
    private var holdLine: String? = null

    /**
     * Underuse means a median below 525 kbps and no congestion, for example a median of 400. The
     * log line is built only when holding turns on.
     */
    private fun evaluateHold(availBps: Double) {
        val medKbps = underuseMedianKbps()
        val underuse = medKbps != null &&
            medKbps * 1000.0 < 525000.0 &&
            !congested
        if (underuse && !holding && medKbps != null) {
            holdLine = "ladder hold why=underuse avail_kbps=${Math.round(availBps / 1000.0)} out_kbps=${Math.round(medKbps)}"
        }
        holding = underuse
    }

    fun takeHoldLine(): String? = holdLine.also { holdLine = null }

    /**
     * Returns a 720p30 start move without changing any state.
     */
    fun startMove() = VideoLadderMove(VideoStep.P720_30, "start", null)

    /**
     * Thresholds: no value gives 720p30, under 250000 gives 360p, under 700000 gives 720p15; for
     * example 500000 gives 720p15. The hold timer starts on the next timed read.
     */
    fun startFrom(availBps: Double?): VideoLadderMove {
        step = when {
            availBps == null -> VideoStep.P720_30
            availBps < CallTuning.VIDEO_FLOOR_DOWN_BPS -> VideoStep.P360
            availBps < CallTuning.VIDEO_FPS_DOWN_BPS -> VideoStep.P720_15
            else -> VideoStep.P720_30
        }
        resetCounts()
        holdSinceMs = null
        probeStartMs = null
        return VideoLadderMove(step, "start", availBps)
    }

    /**
     * Without a time there is no underuse window, no probing and no hold timer; only the counters
     * run.
     */
    fun read(availBps: Double?): VideoLadderMove? = read(availBps, null, false, null, null)

    fun read(
        availBps: Double?,
        nowMs: Long?,
        probeAllowed: Boolean,
        rttMs: Double?,
        outLossPct: Double?,
    ): VideoLadderMove? {
        val now = nowMs
        val probeBegan = probeStartMs
        // Clears the previous line, so takeHoldLine returns only this read's line.
        holdLine = null
        if (now == null || !probeAllowed) resetPeriods()
        if (now != null && availBps != null) evaluateHold(availBps)

        if (probeBegan != null && now != null) {
            // If probing is disallowed mid-probe, the ladder drops to 360p without backoff and
            // without a hold timer.
            if (!probeAllowed) {
                step = VideoStep.P360
                probeStartMs = null
                holdSinceMs = null
                resetCounts()
                return VideoLadderMove(step, "probe_abort", availBps)
            }
            // RTT above 600 ms or loss above 10% ends the probe with backoff.
            val bad = (rttMs != null && rttMs > CallTuning.LADDER_PROBE_ABORT_RTT_MS) ||
                (outLossPct != null && outLossPct > CallTuning.LADDER_PROBE_ABORT_LOSS_PCT)
            if (bad) return probeEnd("probe_abort", availBps, now)
            if (availBps != null) {
                // During a probe the step is already 720p15, so two reads of at least 450 kbps
                // confirm it and reset the backoff.
                recoverReads = if (availBps >= CallTuning.VIDEO_FLOOR_UP_BPS) recoverReads + 1 else 0
                if (recoverReads >= CallTuning.VIDEO_LADDER_READS) {
                    probeStartMs = null
                    probeAfterMs = CallTuning.LADDER_PROBE_AFTER_MS
                    resetCounts()
                    return VideoLadderMove(VideoStep.P720_15, "recover", availBps)
                }
            }
            // For example, a probe begun at 100000 fails at 120000.
            if (now - probeBegan >= CallTuning.LADDER_PROBE_WINDOW_MS) return probeEnd("probe_fail", availBps, now)
            return null
        }

        if (step == VideoStep.P360 && now != null) {
            // Keeps the earliest timed read at 360p and clears it when probing is disallowed.
            holdSinceMs = if (probeAllowed) (holdSinceMs ?: now) else null
        }

        // An unknown bandwidth leaves the counters untouched.
        if (availBps == null) return null
        // Holding blocks the floor and low counts, so underuse cannot push quality down.
        floorReads = if (availBps < CallTuning.VIDEO_FLOOR_DOWN_BPS && !holding) floorReads + 1 else 0
        lowReads = if (availBps < CallTuning.VIDEO_FPS_DOWN_BPS && !holding) lowReads + 1 else 0
        highReads = if (availBps >= CallTuning.VIDEO_FPS_UP_BPS) highReads + 1 else 0
        recoverReads = if (availBps >= CallTuning.VIDEO_FLOOR_UP_BPS) recoverReads + 1 else 0

        // A read under 250 kbps counts for both floor and low, and floor is checked first, so
        // reads of 200k and 200k take 720p30 straight to 360p. At 720p15, low reads cause no move.
        val target: Pair<VideoStep, String>? = when (step) {
            VideoStep.P720_30 -> when {
                floorReads >= CallTuning.VIDEO_LADDER_READS -> VideoStep.P360 to "floor"
                lowReads >= CallTuning.VIDEO_LADDER_READS -> VideoStep.P720_15 to "low"
                else -> null
            }
            VideoStep.P720_15 -> when {
                floorReads >= CallTuning.VIDEO_LADDER_READS -> VideoStep.P360 to "floor"
                highReads >= CallTuning.VIDEO_LADDER_READS -> VideoStep.P720_30 to "high"
                else -> null
            }
            VideoStep.P360 -> if (recoverReads >= CallTuning.VIDEO_LADDER_READS) {
                VideoStep.P720_15 to "recover"
            } else {
                null
            }
        }
        if (target == null) {
            val pa = holdSinceMs
            // For example, with a hold since 10000 and probeAfterMs 60000, a read at 70000 starts
            // a probe.
            if (step == VideoStep.P360 && now != null && pa != null && now - pa >= probeAfterMs) {
                step = VideoStep.P720_15
                probeStartMs = now
                holdSinceMs = null
                resetCounts()
                return VideoLadderMove(step, "probe", availBps)
            }
            return null
        }
        step = target.first
        // A fresh pair of reads is needed for the next move.
        resetCounts()
        if (step == VideoStep.P360) holdSinceMs = if (probeAllowed) now else null
        if (target.second == "recover") {
            probeAfterMs = CallTuning.LADDER_PROBE_AFTER_MS
        }
        return VideoLadderMove(step, target.second, availBps)
    }

    /**
     * Falls back to 360p, restarts the hold at now and doubles the wait, capped at 480000.
     */
    private fun probeEnd(why: String, availBps: Double?, now: Long): VideoLadderMove {
        step = VideoStep.P360
        probeStartMs = null
        holdSinceMs = now
        resetCounts()
        probeAfterMs = minOf(probeAfterMs * 2, CallTuning.LADDER_PROBE_MAX_AFTER_MS)
        return VideoLadderMove(step, why, availBps)
    }

    private fun resetCounts() {
        lowReads = 0
        floorReads = 0
        highReads = 0
        recoverReads = 0
    }

    /**
     * Copies step, counters and timers only; periods, holding and the log line stay at their
     * defaults.
     */
    fun snapshot(): VideoLadder = VideoLadder().also {
        it.step = step
        it.lowReads = lowReads
        it.floorReads = floorReads
        it.highReads = highReads
        it.recoverReads = recoverReads
        it.holdSinceMs = holdSinceMs
        it.probeStartMs = probeStartMs
        it.probeAfterMs = probeAfterMs
    }

    fun revertTo(before: VideoLadder) {
        step = before.step
        lowReads = before.lowReads
        floorReads = before.floorReads
        highReads = before.highReads
        recoverReads = before.recoverReads
        holdSinceMs = before.holdSinceMs
        probeStartMs = before.probeStartMs
        probeAfterMs = before.probeAfterMs
        // The period window and holding keep their current values.
        holdLine = null
    }
}
