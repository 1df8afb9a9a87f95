/*
 * CallSummary holds the final metrics of one call and turns them into a flat JSON object through
 * toJson. The companion helpers map raw inputs (time zone, network type, end reason, version, end
 * time) to the short fixed values stored in its fields. Missing metrics are written as "?" rather
 * than left out, and "-" marks a value that does not apply. The nested own, aQ and therm values
 * write their own JSON. FIELDS must list the same top-level keys that toJson writes, so a new key
 * needs both places changed.
 */
package galledor.messenger.core

import org.json.JSONObject

/**
 * Итоговые поля call_summary. null в метриках = данных не было; в JSON такое значение
 * шлётся как "?", а не опускается (см. [toJson]).
 */
data class CallSummary(
    val callId: String,
    val role: String,
    val app: String,
    val net: String,
    val vpn: String,
    val country: String,
    val media: String,
    val path: String,
    val node: String,
    val rnode: String,
    val talkS: Long,
    val rttP50: Long?,
    val rttP95: Long?,
    val rttMax: Long?,
    val jitterP50: Long?,
    val aLossAvg: Double?,
    val aLossMax: Double?,
    val aKbpsIn: Long?,
    val aKbpsOut: Long?,
    val video: Video?,
    val recov: Int,
    val pathChanges: Int,
    val end: String,
    val endedAtUtcMs: Long,
    val own: OwnPath = OwnPath.NOT_ASSIGNED,
    val aQ: AudioQuality = AudioQuality.NONE,
    val therm: ThermalState = ThermalState.NONE,
) {

    /**
     * v_kbps — битрейт видео в kbps и минимальное разрешение.
     * Все поля необязательны.
     */
    data class Video(
        val kbpsIn: Long?,
        val kbpsOut: Long?,
        val resMin: String?,
    )

    /**
     * org.json drops a key when it is put with null, which is why every nullable metric goes
     * through orUnknown. For example, rttP50=40 with the other two null gives rtt_ms
     * {"p50":40,"p95":"?","max":"?"}. When video is null, both v_kbps and v_res_min become "-".
     */
    fun toJson(): JSONObject = JSONObject()
        .put("call_id", callId)
        .put("role", role)
        .put("app", app)
        .put("net", net)
        .put("vpn", vpn)
        .put("country", country)
        .put("media", media)
        .put("path", path)
        .put("node", nodeId(node))
        .put("rnode", nodeId(rnode))
        .put("talk_s", talkS)
        .put("rtt_ms", JSONObject().put("p50", orUnknown(rttP50)).put("p95", orUnknown(rttP95)).put("max", orUnknown(rttMax)))
        .put("jitter_ms", orUnknown(jitterP50))
        .put("a_loss_pct", JSONObject().put("avg", orUnknown(aLossAvg)).put("max", orUnknown(aLossMax)))
        .put("a_kbps", JSONObject().put("in", orUnknown(aKbpsIn)).put("out", orUnknown(aKbpsOut)))
        .put("v_kbps", video?.let { JSONObject().put("in", orUnknown(it.kbpsIn)).put("out", orUnknown(it.kbpsOut)) } ?: NA)
        // без видео — "-", с видео, но без разрешения — "?"
        .put("v_res_min", video?.let { it.resMin ?: UNKNOWN } ?: NA)
        .put("recov", recov)
        .put("path_changes", pathChanges)
        .put("end", end)
        .put("t", minuteUtc(endedAtUtcMs))
        .put("own", own.toJson())
        .put("a_q", aQ.toJson())
        .put("therm", therm.toJson())

    /**
     * NA and UNKNOWN are the two placeholder strings that toJson and the helpers write in place of
     * real values.
     */
    companion object {
        /** "-" — значение неприменимо (например, видео в звонке не было). */
        const val NA = "-"

        /** "?" — значение неизвестно. */
        const val UNKNOWN = "?"

        /** Потолок длительности разговора в секундах (сутки). */
        const val TALK_S_MAX = 24L * 3600

        /** Ключи верхнего уровня, которые пишет [toJson]. */
        val FIELDS: Set<String> = setOf(
            "call_id", "role", "app", "net", "vpn", "country", "media", "path", "node", "rnode",
            "talk_s", "rtt_ms", "jitter_ms", "a_loss_pct", "a_kbps", "v_kbps", "v_res_min", "recov",
            "path_changes", "end", "t",
            "own", "a_q", "therm",
        )
        // Allowed values for net, vpn and path; each set includes UNKNOWN for the case where no
        // data was available.
        val NET: Set<String> = setOf("wifi", "cellular", "ethernet", "other", UNKNOWN)
        val VPN: Set<String> = setOf("on", "off", UNKNOWN)
        val PATH: Set<String> = setOf("direct", "relay_ours", "relay_peer", "relay_own", UNKNOWN)

        /** Регион часового пояса через `android.icu` как двухбуквенный код страны, иначе "?". */
        fun country(tzId: String): String = try {
            // ICU throws IllegalArgumentException for an unknown zone id, and that case is caught
            // below.
            val r = android.icu.util.TimeZone.getRegion(tzId)
            // Region codes that are not two capital letters, such as numeric ones, give null and
            // so end up as "?".
            r?.takeIf { COUNTRY.matches(it) }
        } catch (e: IllegalArgumentException) {
            null
        } ?: UNKNOWN
        private val COUNTRY = Regex("[A-Z]{2}")

        val END: Set<String> = setOf(
            "completed", "rejected", "cancelled", "busy", "no_answer", "unavailable", "failed",
        )

        // For example, app("", 57) gives "android ? (57)", and app("2.3", 57) gives "android 2.3
        // (57)".
        fun app(version: String, build: Int): String =
            "android ${version.ifEmpty { UNKNOWN }} ($build)"

        /** Причина завершения; всё, чего нет в [END], сводится к "failed". */
        fun end(reason: String): String = reason.takeIf { it in END } ?: "failed"

        /** network_type → net: null, "unknown" и "vpn" дают "?", физические типы проходят
         * как есть, остальное — "other". */
        fun net(networkType: String?): String = when (networkType) {
            // Any non-null type outside PathMarks.PHYS_NET_TYPES becomes "other", so an unfamiliar
            // type never passes through unchanged.
            null, "unknown", "vpn" -> UNKNOWN
            in PathMarks.PHYS_NET_TYPES -> networkType
            else -> "other"
        }

        /** Время окончания звонка в UTC с точностью до минуты. */
        fun minuteUtc(ms: Long): String =
            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", java.util.Locale.ROOT).apply {
                // Each call builds a new formatter, so no SimpleDateFormat instance is shared
                // between threads. Seconds are dropped: for example, ms=90_000 gives
                // "1970-01-01T00:01Z".
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }.format(java.util.Date(ms))

        /** Пишутся только известные TURN-узлы, иначе "-". */
        private fun nodeId(v: String?): String =
            v?.takeIf { it in CallStatsSample.TURN_NODES } ?: NA

        /** null → "?". */
        private fun orUnknown(v: Any?): Any = v ?: UNKNOWN
    }
}
