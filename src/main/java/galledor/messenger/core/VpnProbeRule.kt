/*
 * Holds stateless rules for the VPN probe: choosing a TURN target from ICE server JSON, parsing
 * turn/turns URLs, turning the answers from the physical and tunnel paths into a Bypass and
 * ProbeWhy pair, and formatting the VPNPROBE and VPNHINT log lines. The controller uses target,
 * callTag and probeLine, while the probe supplies the answers that outcome compares.
 */
package galledor.messenger.core

import org.json.JSONObject

object VpnProbeRule {
    const val AREA_PROBE = "VPNPROBE"
    const val AREA_HINT = "VPNHINT"

    /**
     * The whole string must match, so it must be 1–8 characters long.
     */
    private val CALL_PREFIX = Regex("[0-9a-fA-F-]{1,8}")

    /** Первая пригодная TURN-цель из ICE-серверов: узел из TURN_NODES, URL по UDP, иначе любой TURN-URL.
     *  Порт из URL берётся только для UDP, иначе 3478. */
    fun target(iceServers: List<JSONObject>): VpnProbeTarget? {
        for (s in iceServers) {
            // Servers whose node is not in TURN_NODES, or that have no urls, are skipped.
            val node = s.optString("node").takeIf { it in CallStatsSample.TURN_NODES } ?: continue
            val arr = s.optJSONArray("urls") ?: continue
            val urls = (0 until arr.length()).map { arr.optString(it) }
            val udp = urls.firstOrNull { proto(it) == "udp" }
            // A UDP URL wins. Otherwise the first turn: or turns: URL is used, and if there is
            // none the next server is tried.
            val url = udp ?: (urls.firstOrNull { proto(it) != null } ?: continue)
            val hp = hostPort(url) ?: continue
            // For example, "turn:h:3479" is UDP, so port 3479. "turn:h:3479?transport=tcp" gives
            // 3478, and so does a UDP URL with no port.
            return VpnProbeTarget(node, hp.first, hp.second.takeIf { udp != null } ?: VpnProbeTuning.STUN_PORT)
        }
        return null
    }

    /**
     * turns: is always "tls". For turn:, "transport=tcp" anywhere in the URL makes it "tcp".
     */
    fun proto(url: String): String? =
        if (url.startsWith("turns:")) "tls"
        else if (url.startsWith("turn:")) (if (url.contains("transport=tcp")) "tcp" else "udp")
        else null

    /** host:port из turn:<addr>[:port][?…]; [::1]:port — в скобках; без порта — null. */
    fun hostPort(url: String): Pair<String, Int?>? {
        // Takes the text after the scheme's colon and before the query. For example,
        // "turn:[::1]:5349?x" gives "[::1]:5349".
        val rest = url.substringAfter(':', "").substringBefore('?')
        if (rest.isEmpty()) return null
        return if (rest.startsWith("[")) {
            val close = rest.indexOf(']')
            // close ≤ 1 covers a missing "]" and an empty "[]".
            if (close <= 1) null
            else rest.substring(close + 1).let { p ->
                rest.substring(1, close) to (if (p.startsWith(":")) p.drop(1).toIntOrNull() else null)
            }
        } else {
            val cut = rest.split(':')
            cut.first().takeIf { it.isNotEmpty() }?.let { it to cut.getOrNull(1)?.toIntOrNull() }
        }
    }

    /** Итог сравнения адресов TURN из двух сетей: bypass и причина. */
    fun outcome(
        hasNode: Boolean, tunnelFound: Boolean, physFound: Boolean, resolveError: Boolean,
        phys: PathAnswers, tun: PathAnswers
    ): Pair<Bypass, ProbeWhy> = when {
        // Checks run in order. A missing node, tunnel or physical network, or any error, yields
        // UNKNOWN before the answers are looked at.
        !hasNode -> Bypass.UNKNOWN to ProbeWhy.NO_NODE
        !tunnelFound -> Bypass.UNKNOWN to ProbeWhy.NO_TUNNEL
        !physFound -> Bypass.UNKNOWN to ProbeWhy.NO_PHYS
        resolveError || phys.error || tun.error -> Bypass.UNKNOWN to ProbeWhy.ERROR
        // If only the tunnel answered, bypass is IMPOSSIBLE. If only the physical path answered,
        // or neither did, the result stays UNKNOWN.
        phys.answers.isEmpty() || tun.answers.isEmpty() ->
            when {
                tun.answers.isNotEmpty() -> Bypass.IMPOSSIBLE to ProbeWhy.NO_PHYS_ANSWER
                phys.answers.isNotEmpty() -> Bypass.UNKNOWN to ProbeWhy.NO_TUNNEL_ANSWER
                else -> Bypass.UNKNOWN to ProbeWhy.TIMEOUT
            }
        else -> {
            val shared = phys.answers.keys intersect tun.answers.keys
            // Only keys both paths answered are compared. Any differing value means POSSIBLE, and
            // all equal means IMPOSSIBLE.
            if (shared.isEmpty()) Bypass.UNKNOWN to ProbeWhy.FAMILY_MISMATCH
            else if (shared.any { phys.answers[it] != tun.answers[it] }) Bypass.POSSIBLE to ProbeWhy.DIFF
            else Bypass.IMPOSSIBLE to ProbeWhy.SAME_ADDR
        }
    }

    /** Поле VPN в call-stats: bypass виден только под VPN, иначе NOT_PROBED. */
    fun statsField(vpn: String, result: Bypass?): String =
        if (vpn != "on") Bypass.NOT_PROBED.code else (result ?: Bypass.UNKNOWN).code

    /** `[VPNPROBE] call=<id> bypass=<code> probe_ms=<ms> node=<node> why=<why> chose=<via>` */
    fun probeLine(call: String, r: ProbeResult, chose: String): String =
        CoreLog.format(AREA_PROBE, "call=$call bypass=${r.bypass.code} probe_ms=${r.probeMs} node=${r.node} why=${r.why.code} chose=${chooseCode(chose)}")

    /** `[VPNHINT] call=<id> t=<sec> bypass=<code>`, при [steerFallback] — ещё steer с кодом [Steer.FALLBACK]. */
    fun hintLine(
        call: String,
        tSec: Long,
        bypass: Bypass = Bypass.IMPOSSIBLE,
        steerFallback: Boolean = false
    ): String =
        CoreLog.format(
            AREA_HINT,
            "call=$call t=$tSec bypass=${bypass.code}" +
                if (steerFallback) " steer=${Steer.FALLBACK.code}" else ""
        )

    /** Метка выбора пути для строки пробы: "tun"/"phys", иначе "?". */
    fun chooseCode(via: String?): String = via?.takeIf { it == "tun" || it == "phys" } ?: "?"

    /** Короткое имя звонка для журнала: ≤8 симв. hex/дефис, иначе "?". */
    fun callTag(callId: String): String {
        // For example, "3f2a-9c81-…" gives "3f2a-9c8", while "call_1" or an empty id gives "?".
        val t = callId.take(8)
        return if (CALL_PREFIX.matches(t)) t else "?"
    }
}
