/*
 * Builds the formatted log lines for a diagnostic call run: a start line, one line per phase, an
 * end line and a note. Every value passes through a guard, so each line keeps a fixed
 * space-separated key=value shape. Unexpected tokens or missing numbers print "?", and fields that
 * do not apply print "-".
 */
package galledor.messenger.core

import java.util.Locale

import galledor.messenger.ui.DiagCallPhaseKind

object DiagCallLog {

    private val RAW_END = Regex("[a-z_]{1,24}")
    private val CALL_TAG = Regex("[0-9a-fA-F-]{1,8}")

    /**
     * Passes 1 to 24 lowercase letters or underscores unchanged. Anything else, including null,
     * becomes "?".
     */
    fun rawToken(s: String?): String =
        if (s != null && s.matches(RAW_END)) s else "?"

    /**
     * Keeps at most the first 8 characters and requires them to be hex digits or dashes, so
     * "3f2a9c1e-77" gives "3f2a9c1e".
     */
    fun callTag(id: String): String {
        val s = id.take(8)
        return s.takeIf { it.matches(CALL_TAG) } ?: "?"
    }

    private fun numberField(v: Number?): String =
        v?.toString() ?: "?"

    private fun vpnField(v: String?): String =
        v?.takeIf { it == "on" || it == "off" } ?: "?"

    /**
     * A null vpn prints all three marks as "-". Any other vpn value that is not "on" or "off"
     * prints as "?".
     */
    private fun marks(vpn: String?, via: String?): String = when (vpn) {
        null -> "vpn=- via=- vpn_path=-"
        else -> vpnField(vpn).let { v -> "vpn=$v via=$via vpn_path=${PathMarks.vpnPath(v, via)}" }
    }

    fun start(
        call: String, role: String, phases: Int?,
        vpn: String, net: String?, app: String, video: Boolean
    ): String =
        CoreLog.format(
            "DIAGCALL_START",
            "call=$call role=$role phases=${phases ?: "?"} vpn=${vpnField(vpn)} net=${PathMarks.net(net)} app=${app.ifEmpty { "?" }} video=${if (video) 1 else 0}"
        )

    fun phase(call: String, r: DiagPhaseRecord): String {
        val meas = r.measured
        val ph = r.plan
        // Unmeasured phases print dashes rather than "?", marking the value as not applicable
        // instead of unknown.
        val rtt = if (meas) "${CallStatsLog.ms(r.rttMin)}/${CallStatsLog.ms(r.rttAvg)}/${CallStatsLog.ms(r.rttMax)}" else "-/-/-"
        val base = listOf(
            "call=$call",
            "phase=${ph.index}",
            "kind=${ph.kind.code}",
            "want=${ph.want ?: "-"}",
            "got=${r.got}",
            "proto=${r.proto}",
            "ok=${if (r.ok) 1 else 0}",
            "fail=${r.fail?.code ?: "-"}",
            "switch_ms=${if (ph.kind != DiagCallPhaseKind.AUTO && r.ok) numberField(r.switchMs) else "-"}",
            "gap_ms=${if (meas) numberField(r.gapMs) else "-"}",
            "dur_s=${r.durS ?: "-"}",
            "rtt_ms=$rtt",
            "jitter_ms=${if (meas) CallStatsLog.ms(r.jitterS) else "-"}",
            "a_loss_pct=${if (meas) r.lossPct?.let { String.format(Locale.ROOT, "%.1f", it) } ?: "?" else "-"}",
            "a_kbps=${if (meas) "${numberField(r.kbpsUp)}/${numberField(r.kbpsDown)}" else "-/-"}",
            marks(r.vpn, r.via)
        )
        // Video rate and resolution fields are appended only for video phases.
        val video = if (r.video) {
            base + listOf(
                "v_kbps=${if (meas) "${numberField(r.vKbpsUp)}/${numberField(r.vKbpsDown)}" else "-/-"}",
                "v_res=${if (meas) r.vRes ?: "?" else "-"}"
            )
        } else {
            base
        }
        return CoreLog.format("DIAGCALL_PHASE", video.joinToString(" "))
    }

    fun end(call: String, ok: Int, total: Int, durS: Long, end: String): String =
        CoreLog.format("DIAGCALL_END", "call=$call ok=$ok/$total dur_s=$durS end=$end")

    fun ruNotIssued(): String =
        CoreLog.format("DIAGCALL_NOTE", "node RU not issued")
}
