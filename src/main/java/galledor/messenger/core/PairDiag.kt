/*
 * Reduces a stats snapshot, keyed by id with values of (stats type, fields), to short log lines
 * about the selected candidate pair, all pairs and local candidates. Every field goes through a
 * normaliser that returns "?" for missing, wrongly typed or unlisted values. Addresses are reduced
 * to v4 or v6, so no ip or port reaches the text. selectedPairId is shared by pairLine and
 * allPairLines. allPairLines and candLines always return at least one line, even for empty stats.
 */
package galledor.messenger.core

import kotlin.math.roundToLong

/**
 * Сведение ICE-статистики (id -> тип статы и её поля) к коротким
 * диагностическим строкам: адреса только как семейство (v4/v6), без ip и порта;
 * значения перечислений — по белому списку, иное -> "?".
 */
object PairDiag {
    /**
     * Area and event names for callers; no function in this object reads them.
     */
    const val AREA_PAIR = "PAIR"
    const val AREA_PAIR_SUM = "PAIR_SUM"
    const val AREA_CAND = "CAND"
    const val EV_SELECTED = "selected"
    const val EV_DISCONNECTED = "disconnected"
    const val EV_FAILED = "failed"

    /**
     * Allowed values; anything outside these sets becomes "?". NETS is a list because its order
     * also sets the network order in candLines.
     */
    private val TYPES = setOf("host", "srflx", "prflx", "relay")
    private val PROTOS = setOf("udp", "tcp")
    private val NETS = listOf("wifi", "cellular", "vpn")
    private val STATES = setOf("frozen", "waiting", "in-progress", "failed", "succeeded")

    /** Строка или null. */
    private fun str(v: Any?): String? = v as? String

    /** v4/v6/"?" по строке адреса. */
    fun family(address: Any?): String {
        val ip = str(address)?.trim() ?: return "?"
        return when {
            ip.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$""")) -> "v4"
            // Requires a colon and allows only hex digits, colons and dots, with optional brackets
            // and a %zone suffix; for example, [fe80::1%wlan0] gives v6.
            ip.contains(':') && ip.matches(Regex("""^\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%\w+)?]?$""")) -> "v6"
            else -> "?"
        }
    }

    fun type(v: Any?): String { val s = str(v); return if (s in TYPES) s!! else "?" }
    /**
     * proto lowercases its input first, so "UDP" is accepted as "udp". type, net and state compare
     * the string exactly as given.
     */
    fun proto(v: Any?): String { val s = str(v)?.lowercase(); return if (s in PROTOS) s!! else "?" }
    fun net(v: Any?): String { val s = str(v); return if (s in NETS) s!! else "?" }
    fun state(v: Any?): String { val s = str(v); return if (s in STATES) s!! else "?" }

    /** true -> "1", false -> "0", иное -> "?". */
    fun flag(v: Any?): String = when (v) { true -> "1"; false -> "0"; else -> "?" }

    /** Неотрицательное число -> округлённое целое; NaN/отрицательное/не число -> "?". */
    fun count(v: Any?): String {
        val n = (v as? Number)?.toDouble() ?: return "?"
        // Any comparison with NaN is false, so NaN needs its own check. Rounding is to the nearest
        // whole number, so 2.5 gives 3.
        if (n < 0 || n.isNaN()) return "?"
        return n.roundToLong().toString()
    }

    /** RTT в секундах -> целые миллисекунды; иное -> "?". */
    fun rttMs(v: Any?): String {
        val sec = (v as? Number)?.toDouble() ?: return "?"
        if (sec < 0 || sec.isNaN()) return "?"
        // For example, 0.0234 seconds gives "23".
        return (sec * 1000.0).roundToLong().toString()
    }

    /** nowMs - lastPacketReceivedTimestamp; "?" если метки нет или она позже nowMs. */
    fun lastRcvMs(v: Any?, nowMs: Long): String {
        val ts = (v as? Number)?.toDouble() ?: return "?"
        // A zero or negative timestamp counts as absent. With nowMs 10000, a timestamp of 9200.4
        // gives "800", and a timestamp of 10005 gives "?" because the age is negative.
        if (ts <= 0 || ts.isNaN()) return "?"
        val age = nowMs - ts.roundToLong()
        return if (age < 0) "?" else age.toString()
    }

    /** Время с соединения; null или отрицательное -> "?". */
    fun tMs(sinceConnectedMs: Long?): String =
        sinceConnectedMs?.takeIf { it >= 0 }?.toString() ?: "?"

    /** Локальный кандидат: тип/протокол/семейство адреса/сеть - без ip и порта. */
    private fun localPart(c: Map<String, Any?>?): String {
        val t = type(c?.get("candidateType"))
        val p = proto(c?.get("protocol"))
        // The address field is preferred, and ip is used when address is missing.
        val f = family(c?.get("address") ?: c?.get("ip"))
        val n = net(c?.get("networkType"))
        return "$t/$p/$f/$n"
    }

    /** Удалённый кандидат: тип/протокол/семейство адреса. */
    private fun remotePart(c: Map<String, Any?>?): String {
        val t = type(c?.get("candidateType"))
        val p = proto(c?.get("protocol"))
        val f = family(c?.get("address") ?: c?.get("ip"))
        return "$t/$p/$f"
    }

    /** Только candidate-pair-статы. */
    private fun pairs(stats: Map<String, Pair<String, Map<String, Any?>>>) =
        stats.filterValues { it.first == "candidate-pair" }

    /**
     * id выбранной пары: selectedCandidatePairId из transport, если такая пара
     * есть; иначе первая по id пара с nominated=true и state=succeeded; иначе null.
     */
    fun selectedPairId(stats: Map<String, Pair<String, Map<String, Any?>>>): String? {
        val pairs = pairs(stats)
        // 1) выбор из transport
        val transport = stats.values.firstOrNull { (type, s) ->
            type == "transport" && s["selectedCandidatePairId"] != null
        }
        val selTransport = transport?.second?.get("selectedCandidatePairId")?.toString()
        // The transport's id is used only if it names a candidate-pair entry in the same snapshot;
        // otherwise the fallback search runs.
        if (selTransport != null && pairs.containsKey(selTransport)) return selTransport
        // 2) запасной вариант: флаги nominated/succeeded на паре
        for ((id, triple) in pairs.toSortedMap()) {
            val s = triple.second
            if (s["nominated"] == true && s["state"] == "succeeded") return id
        }
        return null
    }

    /** Поля выбранной пары. */
    fun selectedPair(stats: Map<String, Pair<String, Map<String, Any?>>>): Map<String, Any?>? {
        val id = selectedPairId(stats) ?: return null
        return stats[id]?.second
    }

    /**
     * Одна строка выбранной пары:
     *   ev=.. gen=.. t_ms=.. lc=(тип/протокол/семейство/сеть) rc=(тип/протокол/семейство)
     *   nominated=.. rtt_ms=.. req_sent=.. resp_rcv=.. consent_sent=.. last_rcv_ms=..
     *   bytes_rx=.. bytes_tx=..
     */
    fun pairLine(
        ev: String,
        gen: Int,
        sinceConnectedMs: Long?,
        stats: Map<String, Pair<String, Map<String, Any?>>>,
        nowMs: Long,
    ): String {
        val pair = selectedPair(stats)
        // Candidate ids are looked up in the same stats. A missing or unknown id gives null, and
        // the part then prints ?/?/?/? for local or ?/?/? for remote.
        val local = pair?.get("localCandidateId")?.toString()?.let { stats[it]?.second }
        val remote = pair?.get("remoteCandidateId")?.toString()?.let { stats[it]?.second }
        // With no selected pair, every pair field prints "?". ev, gen and t_ms still come from the
        // arguments.
        return "ev=$ev gen=$gen t_ms=${tMs(sinceConnectedMs)}" +
            " lc=${localPart(local)} rc=${remotePart(remote)}" +
            " nominated=${flag(pair?.get("nominated"))} rtt_ms=${rttMs(pair?.get("currentRoundTripTime"))}" +
            " req_sent=${count(pair?.get("requestsSent"))} resp_rcv=${count(pair?.get("responsesReceived"))}" +
            " consent_sent=${count(pair?.get("consentRequestsSent"))} last_rcv_ms=${lastRcvMs(pair?.get("lastPacketReceivedTimestamp"), nowMs)}" +
            " bytes_rx=${count(pair?.get("bytesReceived"))} bytes_tx=${count(pair?.get("bytesSent"))}"
    }

    /**
     * Строки всех кандидат-пар (не больше [max]): сначала выбранная, затем
     * nominated, затем succeeded; при равенстве - по id. Лишние пары сводятся
     * в строку more=, пустой набор - в строку i=0/0.
     */
    fun allPairLines(
        gen: Int,
        stats: Map<String, Pair<String, Map<String, Any?>>>,
        nowMs: Long,
        max: Int = 8,
    ): List<String> {
        val selectedId = selectedPairId(stats)
        // The rank adds weights 4, 2 and 1, so the selected pair always sorts before any other.
        // For example, a selected pair that is succeeded but not nominated ranks 2, an unselected
        // nominated succeeded pair ranks 4, and an unselected failed pair without nomination ranks
        // 7. Equal ranks are ordered by id.
        val pairs = pairs(stats).entries.sortedWith(
            compareBy<Map.Entry<String, Pair<String, Map<String, Any?>>>>(
                // ранг: выбранная, nominated, succeeded;
                // id - для устойчивого порядка строк.
                { e ->
                    val s = e.value.second
                    (if (e.key == selectedId) 0 else 4) +
                        (if (s["nominated"] == true) 0 else 2) +
                        (if (s["state"] == "succeeded") 0 else 1)
                },
                { e -> e.key },
            ),
        ).map { it.value.second }
        val total = pairs.size
        // i counts from 1 in sorted order, and total is the count before cutting to max. For
        // example, 10 pairs with max 8 give lines i=1/10 to i=8/10, followed by more=2.
        val out = pairs.take(max).mapIndexed { i, s ->
            "gen=$gen i=${i + 1}/$total state=${state(s["state"])} " +
                "nominated=${flag(s["nominated"])} req_sent=${count(s["requestsSent"])} " +
                "resp_rcv=${count(s["responsesReceived"])} last_rcv_ms=${lastRcvMs(s["lastPacketReceivedTimestamp"], nowMs)}"
        }.toMutableList()
        if (total > max) out.add("gen=$gen more=${total - max}")
        // With no pairs, take produces nothing, so this placeholder is the only line returned.
        if (total == 0) out.add("gen=$gen i=0/0")
        return out
    }

    /**
     * Счётчики локальных кандидатов по сети (wifi, cellular, vpn, "?"):
     * host v4/v6, srflx, relay и прочие.
     */
    fun candLines(
        gen: Int,
        stats: Map<String, Pair<String, Map<String, Any?>>>,
    ): List<String> {
        val locals = stats.values.filter { it.first == "local-candidate" }.map { it.second }
        // With no local candidates, a single all-zero line with net=? is returned.
        if (locals.isEmpty()) return listOf("gen=$gen net=? host_v4=0 host_v6=0 srflx=0 relay=0 other=0")
        val networkOrder = NETS + "?"
        // Grouping uses the normalised network, so unknown values merge under "?". Every key is in
        // networkOrder, so the comparator sorts groups as wifi, cellular, vpn, ? without
        // collisions.
        val byNetwork = locals.groupBy { net(it["networkType"]) }
            .toSortedMap(compareBy { networkOrder.indexOf(it) })
        return byNetwork.map { (network, cands) ->
            var hostV4 = 0; var hostV6 = 0; var hostUnknown = 0; var srflx = 0; var relay = 0; var other = 0
            for (c in cands) {
                // Host candidates are split by address family. Hosts with an unrecognised address
                // go to hostUnknown, which is printed only when it is above zero. prflx and
                // unknown types are counted as other.
                when (type(c["candidateType"])) {
                    "host" -> when (family(c["address"] ?: c["ip"])) {
                        "v4" -> hostV4++
                        "v6" -> hostV6++
                        else -> hostUnknown++
                    }
                    "srflx" -> srflx++
                    "relay" -> relay++
                    else -> other++
                }
            }
            "gen=$gen net=$network host_v4=$hostV4 host_v6=$hostV6" +
                (if (hostUnknown > 0) " host_unk=$hostUnknown" else "") +
                " srflx=$srflx relay=$relay other=$other"
        }
    }
}
