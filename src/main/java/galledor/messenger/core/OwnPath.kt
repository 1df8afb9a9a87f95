/*
 * Holds our own call result and renders it two ways, as JSON and as own_* log fields, with the
 * same clamping in both. ms is kept within 0..MS_MAX, so 700000 is written as 600000. Counters are
 * kept within 0..COUNT_MAX, missing values are written as "?", and node names outside the relay
 * list become "-". The companion holds the allowed value sets and derives the stage from relay
 * counts.
 */
package galledor.messenger.core

import org.json.JSONObject

/**
 * Наш собственный результат звонка:
 *   res=ok|failed|off  why=timeout|ice_failed|lost|no_node|diag|debug|-  node=<узел>|-
 *   vpn_rule=0|1  ms=0..600000|-|?  lc=<udp>/<tcp>/<tls>|?  rc=0..100|?  stage=<стадия>|-
 */
data class OwnPath(
    val res: String, val why: String, val node: String, val vpnRule: Boolean,
    val ms: Long?, val lc: Lc?, val rc: Int?, val stage: String,
) {
    /**
     * Local candidate counts per transport. total sums them without clamping, so it can exceed
     * COUNT_MAX.
     */
    data class Lc(val udp: Int, val tcp: Int, val tls: Int) { val total get() = udp + tcp + tls }

    /** Ключи совпадают с FIELDS. */
    fun toJson(): JSONObject = JSONObject()
        .put("res", res).put("why", why).put("node", nodeValue).put("vpn_rule", if (vpnRule) 1 else 0)
        .put("ms", msValue)
        .put("lc", lc?.let { JSONObject().put("udp", count(it.udp)).put("tcp", count(it.tcp)).put("tls", count(it.tls)) }
            ?: UNKNOWN)
        .put("rc", count(rc)).put("stage", stage)

    /** Счётчик в пределах 0..COUNT_MAX, без значения — «?». */
    private fun count(v: Int?): Any = v?.coerceIn(0, COUNT_MAX) ?: UNKNOWN

    /**
     * Only nodes listed in CallStatsSample.TURN_NODES are written out, and any other name becomes
     * "-".
     */
    private val nodeValue get() = if (node in CallStatsSample.TURN_NODES) node else NA

    // Без ms: «?» если связь была (ok или connected), иначе «-».
    private val msValue: Any
        get() = ms?.coerceIn(0L, MS_MAX) ?: if (res == OK || stage == CONNECTED) UNKNOWN else NA

    /** Поля own_* для строки лога. */
    fun logFields() = "own_res=$res own_why=$why own_node=$nodeValue own_vpn=${if (vpnRule) 1 else 0}" +
        " own_ms=$msValue own_lc=${lc?.let { "${count(it.udp)}/${count(it.tcp)}/${count(it.tls)}" } ?: UNKNOWN}" +
        " own_rc=${count(rc)} own_stage=$stage"

    /**
     * RES, WHY and STAGE list the allowed values for their fields, and FIELDS lists the eight JSON
     * keys.
     */
    companion object {
        const val OK = "ok"
        const val FAILED = "failed"
        const val OFF = "off"
        const val CHECKING = "checking"
        const val CONNECTED = "connected"
        const val NO_LOCAL_RELAY = "no_local_relay"
        const val NO_REMOTE_RELAY = "no_remote_relay"
        const val NO_PAIR = "no_pair"
        const val NA = "-"
        const val UNKNOWN = "?"
        /** Потолок ms. */
        const val MS_MAX = 600_000L
        /**
         * Counters above this, such as rc=250, are written as 100, and negatives are written as 0.
         */
        const val COUNT_MAX = 100

        val RES = setOf(OK, FAILED, OFF, NA)
        val WHY = setOf("timeout", "ice_failed", "lost", "no_node", "diag", "debug", NA)
        val STAGE = setOf(NO_LOCAL_RELAY, NO_REMOTE_RELAY, NO_PAIR, CHECKING, CONNECTED, NA)
        val FIELDS = setOf("res", "why", "node", "vpn_rule", "ms", "lc", "rc", "stage")

        /** Значение до назначения: все поля «-». */
        val NOT_ASSIGNED = OwnPath(NA, NA, NA, false, null, null, null, NA)

        /** Стадия по числу relay-кандидатов с каждой стороны и проверке пар. */
        fun stage(localRelay: Int, remoteRelay: Int, checked: Boolean): String = when {
            // The checks run in order, so 0 local relays gives no_local_relay even when remote is
            // also 0. For example, (2, 3, false) gives no_pair and (2, 3, true) gives checking.
            localRelay == 0 -> NO_LOCAL_RELAY
            remoteRelay == 0 -> NO_REMOTE_RELAY
            !checked -> NO_PAIR
            else -> CHECKING
        }
    }
}
