/*
 * Pure decision functions for trying a call's TURN relays step by step, working on server JSON
 * objects that carry "node" and "stage" fields. A caller picks a relay node from a call.state
 * signal (ownRelayNode) or from country and VPN (ownNodeChoice), gates the plan with applies and
 * relayNode, then walks steps with first and next, taking each step's servers from stepServers and
 * its timeout from connectLimitMs. With a relay node, steps are split by node; without one, by
 * stage ranges. Nothing is stored, so each call recomputes from the list it is given.
 */
package galledor.messenger.core

import org.json.JSONObject

/**
 * Маршрутный план звонка: чистые функции выбора маршрута, шагов A/B/C
 * и TURN-серверов шага, без Android API.
 */
object RoutePlan {
    /** Маршрут: сначала relay. */
    const val RELAY_FIRST = "relay_first"

    /** Маршрут через собственный relay-узел. */
    const val RELAY_OWN = "relay_own"

    /** Состояния call.state, в которых передается собственный relay-узел. */
    private val OWN_STATES = setOf("invited", "accepted")

    /** Собственный relay-узел из сигнала call.state (invited/accepted) с маршрутом relay_own, иначе null. */
    fun ownRelayNode(m: JSONObject): String? {
        // optString turns a missing key into "", so a signal without a type or state returns null,
        // and so does a state such as "ended".
        if (m.optString("type") != "call.state" || m.optString("state") !in OWN_STATES) return null
        if (m.optString("route") != RELAY_OWN) return null
        // A missing or empty relay_node becomes null, so callers never get a blank node name.
        return m.optString("relay_node").ifEmpty { null }
    }

    /** TURN-серверы узла [node], только stage >= 1. */
    fun ownServers(servers: List<JSONObject>, node: String): List<JSONObject> =
        servers.filter { it.optString("node") == node && it.optInt("stage", 0) >= 1 }

    /**
     * Выбор собственного relay-узла: страна или VPN-узел.
     * VPN включен и bypass → страна (BYPASS); VPN включен и у VPN-узла есть серверы → VPN; иначе страна.
     * Узел страны null, если у него нет TURN-серверов.
     */
    fun ownNodeChoice(
        servers: List<JSONObject>,
        countryNode: String,
        vpnNode: String?,
        vpnOn: Boolean?,
        bypass: Boolean = false,
    ): Pair<String?, OwnNodeBy> {
        // The country node is kept only if at least one of its servers has stage >= 1, so COUNTRY
        // and BYPASS results can still carry null.
        val country = countryNode.takeIf { ownServers(servers, it).isNotEmpty() }
        return when {
            // Order matters: bypass wins even when the VPN node has servers, and a null or false
            // vpnOn always falls to the country branch; e.g. vpnOn=true, bypass=false and a VPN
            // node with only stage-0 servers gives the country.
            vpnOn == true && bypass -> country to OwnNodeBy.BYPASS
            vpnOn == true && vpnNode != null && ownServers(servers, vpnNode).isNotEmpty() ->
                vpnNode to OwnNodeBy.VPN
            else -> country to OwnNodeBy.COUNTRY
        }
    }

    /**
     * true, если применяется маршрут relay_first: звонящий, без relay-проверки,
     * а для видео — только при известном relay-узле.
     */
    fun applies(
        route: String?,
        isCaller: Boolean,
        isVideo: Boolean,
        relayCheck: Boolean,
        relayNode: String? = null,
    ): Boolean = route == RELAY_FIRST && isCaller &&
        (!isVideo || relayNode != null) && !relayCheck

    /** Relay-узел маршрута relay_first; пустой узел или другой маршрут → null. */
    fun relayNode(route: String?, relayNode: String?): String? =
        relayNode.takeIf { it.isNullOrEmpty().not() }?.takeIf { route == RELAY_FIRST }

    /**
     * TURN-серверы шага. С relayNode: A — серверы узла, B — прочие со stage 1–4 по возрастанию stage.
     * Без relayNode и для C — по диапазону stage шага.
     */
    fun stepServers(step: RouteStep, servers: List<JSONObject>, relayNode: String?): List<JSONObject> {
        // Stage mode goes through includes, so C takes every server with stage <= 4, including
        // servers without a stage (read as 0) and negative stages.
        if (relayNode == null || step == RouteStep.C) return servers.filter { includes(step, it.optInt("stage", 0)) }
        return when (step) {
            // Step A ignores stage entirely: every server of the relay node counts, whether its
            // stage is 0 or 7.
            RouteStep.A -> servers.filter { it.optString("node") == relayNode }
            else -> servers.filter {
                val absoluteStage = it.optInt("stage", 0)
                // B drops the relay node's own servers and stages outside 1–4, then sorts so lower
                // stages come first; sortedBy is stable, so equal stages keep list order.
                absoluteStage in 1..4 && it.optString("node") != relayNode
            }.sortedBy { it.optInt("stage", 0) }
        }
    }

    /**
     * Первый шаг плана. Без relayNode — по stage серверов ([first] по списку stage).
     * С relayNode: A, если есть серверы узла, затем B, иначе C.
     */
    fun first(servers: List<JSONObject>, relayNode: String?): RouteStep {
        if (relayNode == null) return first(turnStages(servers))
        // Example: relayNode "n" with servers {n, stage 5} and {m, stage 2}: A is non-empty, so
        // first is A, and next(A) is B because m's stage 2 lies in 1–4.
        if (stepServers(RouteStep.A, servers, relayNode).isNotEmpty()) return RouteStep.A
        if (stepServers(RouteStep.B, servers, relayNode).isNotEmpty()) return RouteStep.B
        // C is returned even if stepServers(C) is empty for this list.
        return RouteStep.C
    }

    /** Следующий шаг плана. null = после C идти некуда. */
    fun next(step: RouteStep, servers: List<JSONObject>, relayNode: String?): RouteStep? {
        if (relayNode == null) return next(step, turnStages(servers))
        return when (step) {
            // An empty B is skipped, so the plan goes straight from A to C.
            RouteStep.A -> if (stepServers(RouteStep.B, servers, relayNode).isNotEmpty()) RouteStep.B else RouteStep.C
            RouteStep.B -> RouteStep.C
            RouteStep.C -> null
        }
    }

    /** Разрешенные stage шага; null = без ограничений (шаг C). */
    fun stages(step: RouteStep): IntRange? = when (step) {
        // These ranges drive only the no-relay plan; with a relay node, A and B are chosen by node
        // in stepServers.
        RouteStep.A -> 1..2
        RouteStep.B -> 3..4
        RouteStep.C -> null
    }

    /** true — шаг relay-only (все шаги, кроме C). */
    fun relayOnly(step: RouteStep): Boolean = step != RouteStep.C

    /** true, если stage входит в шаг; для шага без диапазона — stage <= 4. */
    fun includes(step: RouteStep, stage: Int): Boolean = stages(step)?.let { stage in it } ?: (stage <= 4)

    /** Окно ICE-connect шага (мс): relay-only — 8000, иначе 6000. */
    fun connectLimitMs(step: RouteStep): Long = if (relayOnly(step)) 8_000L else 6_000L

    /** Узлы (node) среди TURN-серверов, без пустых и без повторов. */
    fun nodes(servers: List<JSONObject>): List<String> =
        servers.mapNotNull { it.optString("node").ifEmpty { null } }.distinct()

    /** Тип local-кандидата из `a=candidate` SDP (`typ host/srflx/relay`), иначе null. */
    fun candidateType(sdp: String): String? {
        // The token after the first "typ" is returned; e.g. "... 3478 typ srflx raddr ..." gives
        // "srflx", and a line ending in "typ" gives null.
        val t = sdp.split(" ")
        val i = t.indexOf("typ")
        return if (i >= 0 && i + 1 < t.size) t[i + 1] else null
    }

    /** Метка шага маршрута в строке отчета; без шага — «-». */
    fun withRouteStep(line: String, step: RouteStep?): String =
        "$line route_step=${step?.code ?: "-"}"

    /** true — рестарт продвигает план: видео с relay-узлом. */
    fun advanceByRestart(isVideo: Boolean, relayNode: String?): Boolean =
        isVideo && relayNode != null

    /** true, если relay-узла нет. */
    fun dropsOnVideo(relayNode: String?): Boolean = relayNode == null

    /** Новое соединение разрешено для аудио, а для видео — только с relay-узлом. */
    fun newConnectionAllowed(isVideo: Boolean, relayNode: String?): Boolean = !isVideo || relayNode != null

    /** Первый шаг, в диапазон которого попадает хоть один stage: A, затем B, иначе C. */
    fun first(turnStages: List<Int>): RouteStep = when {
        // The !! cannot fail because stages gives a range for A and B. Example: stages [3, 5] miss
        // 1–2, but 3 hits 3–4, so B; an empty list gives C.
        turnStages.any { it in stages(RouteStep.A)!! } -> RouteStep.A
        turnStages.any { it in stages(RouteStep.B)!! } -> RouteStep.B
        else -> RouteStep.C
    }

    /** Следующий шаг после [step]; после C — конец (null). */
    fun next(step: RouteStep, turnStages: List<Int>): RouteStep? = when (step) {
        // Stages above 4 never match A or B, so a list of only [5] starts and ends at C.
        RouteStep.A -> if (turnStages.any { it in stages(RouteStep.B)!! }) RouteStep.B else RouteStep.C
        RouteStep.B -> RouteStep.C
        RouteStep.C -> null
    }

    /** stage-номера TURN-серверов (>= 1); серверы без stage пропускаются. */
    fun turnStages(servers: List<JSONObject>): List<Int> =
        servers.mapNotNull { s ->
            if (s.has("stage")) s.optInt("stage").takeIf { it >= 1 } else null
        }
}
