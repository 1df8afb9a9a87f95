/*
 * Tracks the longest interval in which a received-bytes counter stopped growing. add() takes only
 * non-null samples with strictly increasing times, marks a stall when the value repeats, and
 * closes the stall at the next growth or drop. result() also counts a stall that is still open at
 * the end.
 */
package galledor.messenger.core

/**
 * Самая длинная пауза роста счётчика принятых байтов. | The longest pause in the
 * growth of the received bytes counter.
 */
class DiagGapMeter {
    private var lastBytes: Double? = null
    private var lastGrowthMs: Long? = null
    private var maxGapMs = 0L
    private var stalled = false
    private var lastReadMs: Long? = null
    private var reads = 0

    /**
     * [bytes] — значение счётчика или null, если замера нет; [atMs] — момент
     * выборки. Замеры не позже предыдущего пропускаются. | [bytes] is the counter
     * value or null when there is no sample; [atMs] is the sample moment. Samples
     * not later than the previous one are skipped.
     */
    fun add(bytes: Double?, atMs: Long) {
        val b = bytes ?: return
        lastReadMs?.let { if (atMs <= it) return }
        lastReadMs = atMs
        reads++
        val prev = lastBytes
        val prevGrowth = lastGrowthMs
        lastBytes = b
        // The first sample only sets the growth reference, so no pause can be measured yet.
        if (prev == null || prevGrowth == null) {
            lastGrowthMs = atMs
            return
        }
        val growing = b > prev
        // Example: 100 at 0, 100 at 500, 100 at 1000 and 200 at 1500 stall twice and then close a
        // 1500 ms gap, measured from the last growth at 0.
        when {
            // Рост после остановки закрывает паузу. | Growth after a stall closes the pause.
            growing && stalled -> { maxGapMs = maxOf(maxGapMs, atMs - prevGrowth); stalled = false; lastGrowthMs = atMs }
            growing -> { lastGrowthMs = atMs }
            // Счётчик уменьшился: пауза закрывается, отсчёт заново. | The counter went
            // down: the pause is closed and counting starts over.
            b < prev -> { if (stalled) maxGapMs = maxOf(maxGapMs, atMs - prevGrowth); lastGrowthMs = atMs; stalled = false }
            else -> stalled = true
        }
    }

    fun result(endMs: Long): Long? {
        val lastGrowth = lastGrowthMs ?: return null
        // Меньше двух замеров — паузу не измерить. | Fewer than two samples — no pause to measure.
        if (reads < 2) return null
        // An open stall runs to endMs: a counter flat since 1000 with endMs 4000 reports at least
        // 3000.
        return if (stalled) maxOf(maxGapMs, endMs - lastGrowth) else maxGapMs
    }
}
