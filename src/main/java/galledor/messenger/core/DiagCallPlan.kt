/*
 * Turns ICE server records into the ordered, timed phase list of a diagnostic call. nodes() merges
 * records by known node code in first-appearance order and marks a node as UDP-capable if any of
 * its records offers a UDP URL. phases() places those nodes between the fixed Auto and Direct
 * phases and a closing Back phase.
 */
package galledor.messenger.core

import org.json.JSONObject
import galledor.messenger.ui.ConnTestProto
import galledor.messenger.ui.DiagCallPhaseKind

/**
 * План диагностического звонка: какие узлы есть в ICE-записях и есть ли у них
 * UDP-путь, в каком порядке идут фазы и сколько длится каждая.
 */
object DiagCallPlan {

    /** Узел плана звонка: имя и есть ли у него UDP-путь. */
    data class Node(val name: String, val hasUDP: Boolean)

    /**
     * Разбор записей "ice". Узлы идут в порядке первого появления; hasUDP — если
     * хоть у одной записи узла есть UDP-URL. Записи с неизвестным узлом, но с
     * распознаваемым URL, считаются во втором значении пары.
     */
    fun nodes(ice: List<JSONObject>): Pair<List<Node>, Int> {
        val out = mutableListOf<Node>()
        var unknown = 0
        ice.forEach { s ->
            val urls = buildList {
                // A record without a "urls" array gives an empty list, so an unknown node with no
                // URLs is not counted as unknown either.
                val arr = s.optJSONArray("urls") ?: return@buildList
                for (j in 0 until arr.length()) add(arr.optString(j))
            }
            val pl = s.optString("node")
            if (pl !in ConnTestSpec.KNOWN_NODES) {
                // Unknown nodes are counted only when at least one URL is recognised by
                // ConnTestSpec.proto, and their records add no Node.
                if (urls.any { ConnTestSpec.proto(it) != null }) unknown++
                return@forEach
            }
            val udp = urls.any { ConnTestSpec.proto(it) == ConnTestProto.UDP }
            val idx = out.indexOfFirst { it.name == pl }
            if (idx < 0) {
                out += Node(pl, udp)
            } else if (udp && !out[idx].hasUDP) {
                out[idx] = Node(pl, true)
            }
        }
        return out to unknown
    }

    /** Авто · Прямой · по фазе на каждый узел · Обратная. */
    fun phases(nodes: List<Node>, video: Boolean = false): List<DiagPhasePlan> {
        val plan = mutableListOf(
            DiagPhasePlan(1, DiagCallPhaseKind.AUTO, null, phaseSeconds(video, DiagCallTuning.AUTO_PHASE_S)),
            DiagPhasePlan(2, DiagCallPhaseKind.DIRECT, null, phaseSeconds(video, DiagCallTuning.DIRECT_PHASE_S)),
        )
        for (node in nodes) {
            // Ids follow the list size, so they run 1..n without gaps. With two nodes the ids are
            // Auto 1, Direct 2, the nodes 3 and 4, and Back 5, with audio targets of 40, 40, 40,
            // 40 and 20 s; video makes each phase 60 s.
            plan += DiagPhasePlan(
                index = plan.size + 1, kind = DiagCallPhaseKind.NODE,
                want = node.name, totalS = phaseSeconds(video, DiagCallTuning.NODE_PHASE_S),
                hasUDP = node.hasUDP,
            )
        }
        plan += DiagPhasePlan(
            index = plan.size + 1, kind = DiagCallPhaseKind.BACK,
            want = null, totalS = phaseSeconds(video, DiagCallTuning.BACK_PHASE_S),
        )
        return plan
    }

    // При видео все фазы одной длительности.
    private fun phaseSeconds(video: Boolean, base: Int): Int =
        if (video) DiagCallTuning.VIDEO_PHASE_S else base
}
