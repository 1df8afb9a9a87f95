/*
 * Tracks one attempt to reach the peer through an own relay node. begin() starts counting,
 * localCandidate, remoteCandidate and pairChecking add to the count only while it runs, and ok,
 * failed or offMidway end it with a fixed OwnPath. off and noNode set a final result without
 * counting. reset returns every field to NOT_ASSIGNED and empty counters. While counting, result()
 * builds a new failed snapshot on each call, so callers see the stage reached so far; after the
 * count ends it returns the stored value.
 */
package galledor.messenger.core

import kotlin.ranges.coerceIn

/**
 * Учёт собственного пути через релей: во время подбора ICE считает
 * relay-кандидаты (локальные по протоколу, удалённые уникальные) и выдаёт
 * итог [OwnPath].
 */
class OwnPathTrace {
    /**
     * The stored result that result() returns once counting has stopped; each call that ends or
     * skips a count overwrites it.
     */
    private var decided: OwnPath = OwnPath.NOT_ASSIGNED
    private var counting = false
    private var node = "-"
    private var byVpn = false
    private var udp = 0
    private var tcp = 0
    private var tls = 0
    private var protoUnknown = false
    /**
     * Sets of raw candidate lines, so a repeated line counts once; their sizes feed OwnPath.stage,
     * and remoteSeen also gives the remote relay count.
     */
    private val localSeen = HashSet<String>()
    private val remoteSeen = HashSet<String>()
    private var checked = false

    /** Идёт ли сейчас подсчёт. */
    val active: Boolean get() = counting

    fun reset() {
        decided = OwnPath.NOT_ASSIGNED
        counting = false
        node = "-"; byVpn = false; udp = 0; tcp = 0; tls = 0; protoUnknown = false
        localSeen.clear(); remoteSeen.clear(); checked = false
    }

    /** Путь выключен: итог «off» с причиной. */
    fun off(why: String) {
        reset()
        decided = OwnPath("off", why, "-", false, null, null, null, "-")
    }

    /** Узла нет: итог «failed» без локального релея. */
    fun noNode(node: String, byVpn: Boolean) {
        reset()
        decided = OwnPath("failed", "no_node", node, byVpn,
            null, OwnPath.Lc(0, 0, 0), 0, "no_local_relay")
    }

    fun begin(node: String, byVpn: Boolean, earlierRemote: List<String> = emptyList()) {
        reset()
        // reset runs first, so calling begin during an earlier count throws away its counters.
        // earlierRemote is replayed only after counting is true, because remoteCandidate ignores
        // input otherwise.
        this.node = node; this.byVpn = byVpn; counting = true
        // Удалённые кандидаты, полученные до начала подсчёта.
        for (sdp in earlierRemote) remoteCandidate(sdp)
    }

    /** Новый локальный relay-кандидат считается по протоколу; неизвестный
     * протокол убирает счётчики из итога. */
    fun localCandidate(sdp: String, serverUrl: String?) {
        // Only relay candidates seen for the first time are counted, because localSeen.add returns
        // false on a repeat. An empty serverUrl is passed on as null.
        if (!counting || RoutePlan.candidateType(sdp) != "relay" || !localSeen.add(sdp)) return
        // Once an unknown protocol is seen, protoUnknown stays set until the next reset. snapshot
        // then reports null local counters, even for candidates already sorted into udp, tcp or
        // tls.
        when (CallStatsSample.relayLeg(null, serverUrl?.takeIf { it.isNotEmpty() })) {
            "udp" -> udp++
            "tls" -> tls++
            "tcp" -> tcp++
            else -> protoUnknown = true
        }
    }

    fun remoteCandidate(sdp: String) {
        if (counting && RoutePlan.candidateType(sdp) == "relay") remoteSeen.add(sdp)
    }

    fun pairChecking() {
        if (counting) checked = true
    }

    fun ok(ms: Long) {
        if (!counting) return
        decided = snapshot("ok", "-", ms, "connected")
        counting = false
    }

    fun failed(why: String) {
        if (counting) {
            decided = snapshot(
                "failed", why, null,
                OwnPath.stage(localSeen.size, remoteSeen.size, checked),
            )
            counting = false
            return
        }
        // После успешного итога «lost» переводит его в failed.
        if (decided.res == "ok" && why == "lost") {
            decided = decided.copy(res = "failed", why = why)
        }
    }

    /** Прерывание идущего подсчёта: итог «off». */
    fun offMidway(why: String) {
        if (!counting) return
        decided = snapshot("off", why, null, "-")
        counting = false
    }

    /** Текущий итог; во время подсчёта — промежуточный снимок. */
    fun result(): OwnPath {
        // The snapshot is rebuilt on every call and is not stored, so decided stays as it was
        // until ok, failed or offMidway runs.
        if (counting) return snapshot(
            "failed", "-", null,
            OwnPath.stage(localSeen.size, remoteSeen.size, checked),
        )
        return decided
    }

    private fun snapshot(res: String, why: String, ms: Long?, stage: String) = OwnPath(
        res, why, node, byVpn, ms,
        if (protoUnknown) null else OwnPath.Lc(cap(udp), cap(tcp), cap(tls)),
        cap(remoteSeen.size),
        stage,
    )

    /**
     * Each reported count is clamped to 0..100; for example, 150 remote relay lines are reported
     * as 100.
     */
    private fun cap(n: Int): Int = n.coerceIn(0, 100)
}
