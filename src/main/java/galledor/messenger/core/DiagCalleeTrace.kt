/*
 * Splits the callee's stream of diagnostic samples into phases, one for each uninterrupted stretch
 * with the same pathKey, and returns DiagCallLog lines instead of writing them. add() emits a
 * start line on the first sample, closes the current stretch when the path changes, and feeds each
 * sample into a per-stretch DiagMeter. finish() closes the last stretch and emits the end line.
 */
package galledor.messenger.core

import kotlin.math.roundToLong
import galledor.messenger.ui.DiagCallPhaseKind

/**
 * Фазы ВЫЗЫВАЕМОЙ стороны: каждый участок с одним путём (pathKey) становится
 * отдельной фазой. | Phases of the CALLED side: every stretch with one path
 * (pathKey) becomes a separate phase.
 *
 * Строки для [DiagCallLog] возвращаются, а не пишутся здесь. | Lines for
 * [DiagCallLog] are returned, not written here.
 */
class DiagCalleeTrace(callId: String, private val video: Boolean) {
    val call: String = DiagCallLog.callTag(callId)
    private var started: Long? = null
    private var segStart: Long? = null
    private var segKey: String? = null
    private var lastSample: CallStatsSample? = null
    private var lastAt: Long? = null
    private var lastVpn = "?"
    private var done = 0
    private var meter = DiagMeter()

    /**
     * Milliseconds since the first sample; before any sample it returns 0.
     */
    private fun ms(t: Long): Long = t - (started ?: t)

    /** Закрывает текущий участок как фазу; null, когда закрывать нечего. */
    private fun closeSegment(endAt: Long): List<String>? {
        val s = lastSample ?: return null
        val start = segStart ?: return null
        done++
        val f = DiagPhaseRecord(DiagPhasePlan(done, DiagCallPhaseKind.AUTO, null, 0), video)
        f.ok = true
        f.measured = true
        f.notePath(s, lastVpn)
        // Конец участка — последняя выборка, если она была. | The end of the stretch
        // is the last sample, if there was one.
        meter.fill(f, ms(lastAt ?: endAt))
        // The duration runs from the stretch's first sample to its last. Samples on one path at 0,
        // 1000 and 2000 ms, followed by a new path at 3000, give durS 2.
        f.durS = (((lastAt ?: endAt) - start) / 1000.0).roundToLong()
        meter = DiagMeter()
        return listOf(DiagCallLog.phase(call, f))
    }

    /** Кадр DiagSample от диагностического потока. Возвращает строки для [DiagCallLog]. */
    fun add(d: DiagSample, now: Long, vpn: String, net: String?, app: String): List<String> {
        val out = mutableListOf<String>()
        if (started == null) {
            started = now
            out += DiagCallLog.start(call, "callee", null, vpn, net, app, video)
        }
        val key = d.s.pathKey
        val newPath = segKey != null && segKey != key
        if (newPath) {
            // The stretch is closed before lastSample and lastVpn are updated, so the closed phase
            // keeps the old path's sample and VPN, and the new sample goes into a fresh meter.
            out += closeSegment(now).orEmpty()
            segStart = null
        }
        if (segStart == null) segStart = now
        segKey = key
        meter.measure(d, ms(now))
        lastSample = d.s
        lastAt = now
        lastVpn = vpn
        return out
    }

    /** Конец звонка: закрывает последний участок и добавляет итоговую строку. */
    fun finish(now: Long, end: String?): List<String> {
        started ?: return emptyList()
        val out = mutableListOf<String>()
        out += closeSegment(now).orEmpty()
        out += DiagCallLog.end(
            call, done, done, ((now - started!!) / 1000.0).roundToLong(), DiagCallLog.rawToken(end),
        )
        // Resetting started makes a second finish() return nothing and lets the next add() emit a
        // new start line.
        started = null
        segStart = null
        segKey = null
        lastSample = null
        lastAt = null
        done = 0
        return out
    }
}
