/*
 * Holds one phase's mutable result. notePath records the route from a stats snapshot,
 * DiagMeter.fill writes the metrics, and port converts everything into a DiagCallPhase. Metrics
 * pass through only when measured is true, and video metrics only when video is true as well.
 */
package galledor.messenger.core

import galledor.messenger.ui.DiagCallPhase
import galledor.messenger.ui.DiagCallPhaseFail
import galledor.messenger.ui.DiagCallPhaseKind
import galledor.messenger.ui.DiagCallVpn
import kotlin.math.roundToInt

/**
 * Запись одной фазы: путь, исход и метрики замера; [port] превращает её в DiagCallPhase.
 *
 * [video] — видео-метрики попадают в блок только на видео-фазах.
 *
 * [measured] — замер был запущен; без него метрики в блок не попадают.
 */
class DiagPhaseRecord(val plan: DiagPhasePlan, val video: Boolean = false) {
    /**
     * These defaults stand until notePath or fill assigns them; metric fields stay null, and port
     * passes them on as missing.
     */
    var got: String = "-"
    var via: String = "?"
    var proto: String = "-"
    var vpn: String? = null
    var switchMs: Long? = null
    var ok: Boolean = false
    var fail: DiagCallPhaseFail? = null
    var durS: Long? = null
    var measured: Boolean = false
    var gapMs: Long? = null
    var rttMin: Double? = null
    var rttAvg: Double? = null
    var rttMax: Double? = null
    var jitterS: Double? = null
    var lossPct: Double? = null
    var kbpsUp: Int? = null
    var kbpsDown: Int? = null
    var vKbpsUp: Int? = null
    var vKbpsDown: Int? = null
    var vRes: String? = null

    /** Фиксирует путь по снапшоту: полученную ноду, протокол и сеть. */
    fun notePath(s: CallStatsSample?, vpnNow: String) {
        // A protocol is reported only for NODE phases; other kinds get "-" instead.
        val wantNode = plan.kind == DiagCallPhaseKind.NODE
        vpn = vpnNow
        if (s == null) {
            got = "?"; proto = if (wantNode) "?" else "-"; via = "?"; return
        }
        // The candidate's first element picks the case: "relay" takes the TURN node name, "?"
        // marks an unknown node, and any other value sets both node and protocol to "-".
        when (s.candidate.first) {
            "relay" -> { got = s.turnNode ?: "?"; proto = if (wantNode) (s.turnProto ?: "?") else "-" }
            "?" -> { got = "?"; proto = if (wantNode) "?" else "-" }
            else -> { got = "-"; proto = "-" }
        }
        via = PathMarks.via(s.net)
    }

    /**
     * Converts seconds to rounded milliseconds, so 0.0456 s becomes 46.
     */
    private fun portMs(d: Double?): Int? = d?.times(1000.0)?.roundToInt()

    /** Переводит запись в DiagCallPhase; без замера метрики не передаются. */
    fun port(): DiagCallPhase {
        val m = measured
        // Any vpn string other than "on" or "off", including null before notePath runs, maps to
        // UNKNOWN.
        val vpnPort: DiagCallVpn = when (vpn) {
            "on" -> DiagCallVpn.ON; "off" -> DiagCallVpn.OFF; else -> DiagCallVpn.UNKNOWN
        }
        // got is reported only when it names a known node, and switchMs only for successful phases
        // that are not AUTO.
        return DiagCallPhase(
            index = plan.index, kind = plan.kind, want = plan.want,
            got = got.takeIf { it in ConnTestSpec.KNOWN_NODES },
            ok = ok, fail = fail,
            switchMs = if (ok && plan.kind != DiagCallPhaseKind.AUTO) switchMs?.toInt() else null,
            gapMs = if (m) gapMs?.toInt() else null,
            durS = durS?.toInt(),
            rttMinMs = if (m) portMs(rttMin) else null,
            rttAvgMs = if (m) portMs(rttAvg) else null,
            rttMaxMs = if (m) portMs(rttMax) else null,
            jitterMs = if (m) portMs(jitterS) else null,
            lossPct = if (m) lossPct else null,
            kbpsUp = if (m) kbpsUp else null,
            kbpsDown = if (m) kbpsDown else null,
            vpn = vpnPort,
            vKbpsUp = if (m && video) vKbpsUp else null,
            vKbpsDown = if (m && video) vKbpsDown else null,
            vRes = if (m && video) vRes else null,
        )
    }
}
