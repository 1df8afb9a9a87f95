/*
 * Collects one phase's samples in a window and turns them into summary metrics. Every sample
 * reaches the gap meter through observe. measure also keeps timestamped samples and RTT values.
 * fill then reads the gap result, the RTT min/avg/max, and the rate and loss that span derives
 * from the window's first and last samples.
 */
package galledor.messenger.core

/**
 * Агрегат одной фазы: потерянный интервал статистики, сэмплы RTT и счётчиков (kbps, loss).
 * Копит всё в окне и раскладывает итог в [fill].
 */
class DiagMeter {
    /**
     * Window of (timestamp ms, sample) pairs; all entries share the first entry's conn, because a
     * new conn clears the window.
     */
    private val points = ArrayList<Pair<Long, DiagSample>>()
    private val rtts = ArrayList<Double>()
    private val gap = DiagGapMeter()

    /** Учёт потерянного интервала по байтам входящего аудио. */
    fun observe(d: DiagSample, atMs: Long) = gap.add(d.s.audioIn?.bytes, atMs)

    fun measure(d: DiagSample, atMs: Long) {
        observe(d, atMs)
        // смена соединения в окне — окно начинается заново
        if (points.isNotEmpty() && points[0].second.conn != d.conn) points.clear()
        points += atMs to d
        d.s.rttS?.let(rtts::add)
    }

    /**
     * Интервал stream между самым ранним сэмплом окна, где у него есть bytes, и последним
     * сэмплом окна; null, если окно пусто или такого сэмпла нет.
     */
    private fun <T> span(
        stream: (CallStatsSample) -> CallStatsSample.Stream?,
        f: (first: CallStatsSample.Stream?, last: CallStatsSample.Stream?, dtS: Double) -> T?
    ): T? {
        val last = points.lastOrNull() ?: return null
        val (lastT, lastD) = last
        // The start is the first point whose stream has bytes, but the end is simply the last
        // point, so f can receive a null last stream; points at 1000 and 6000 ms give dtS 5.0.
        val first = points.firstOrNull { stream(it.second.s)?.bytes != null } ?: return null
        return f(stream(first.second.s), stream(lastD.s), (lastT - first.first) / 1000.0)
    }

    fun fill(r: DiagPhaseRecord, endMs: Long) {
        r.gapMs = gap.result(endMs)
        if (rtts.isNotEmpty()) {
            r.rttMin = rtts.min()
            r.rttAvg = rtts.average()
            r.rttMax = rtts.max()
        }
        // With no points recorded, the jitter, loss, rate and resolution fields keep whatever
        // values they already held.
        val d = points.lastOrNull()?.second ?: return
        r.jitterS = d.s.jitterS
        r.lossPct = span({ it.audioIn }, { f, l, _ -> DiagNumbers.lossPct(f, l) })
        r.kbpsUp = span({ it.audioOut }, { f, l, dt -> DiagNumbers.kbps(f, l, dt) })
        r.kbpsDown = span({ it.audioIn }, { f, l, dt -> DiagNumbers.kbps(f, l, dt) })
        r.vKbpsUp = span({ it.videoOut }, { f, l, dt -> DiagNumbers.kbps(f, l, dt) })
        r.vKbpsDown = span({ it.videoIn }, { f, l, dt -> DiagNumbers.kbps(f, l, dt) })
        r.vRes = d.s.videoIn?.takeIf { it.width > 0 && it.height > 0 }
            ?.let { "${it.width}x${it.height}" }
    }
}
