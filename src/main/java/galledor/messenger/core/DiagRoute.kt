/*
 * Picks diagnostic targets from ICE server URLs, leaving protocol and host/port parsing to
 * ConnTestSpec.
 */
package galledor.messenger.core

import org.json.JSONObject
import galledor.messenger.ui.ConnTestProto

/** Утилиты путей диагностики: выбор нод и STUN-кандидатов. */
object DiagRoute {
    /** Ноды для диагностики: `stun:` и UDP-URL. Если среди них нет ни одного UDP — []. */
    fun nodeUrls(urls: List<String>): List<String> =
        urls.filter { it.startsWith("stun:") || ConnTestSpec.proto(it) == ConnTestProto.UDP }
            .takeIf { it.any { u -> ConnTestSpec.proto(u) == ConnTestProto.UDP } } ?: emptyList()

    /** STUN-кандидаты напрямую. Приоритет — `stun:` URL; если их нет, любой UDP-URL →
     *  `stun:host:port` (порт по умолчанию 3478). */
    fun directStun(servers: List<JSONObject>): List<String> {
        // A server without a "urls" array contributes nothing instead of failing.
        val urls = servers.flatMap { s ->
            s.optJSONArray("urls")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                ?: emptyList<String>()
        }
        // Any stun: URL wins outright. Otherwise, with a single UDP URL whose host is h and whose
        // port hostPort leaves null, the result is ["stun:h:3478"]; URLs hostPort cannot parse are
        // dropped.
        return urls.filter { it.startsWith("stun:") }.distinct().takeIf { it.isNotEmpty() }
            ?: urls.filter { ConnTestSpec.proto(it) == ConnTestProto.UDP }
                .mapNotNull { ConnTestSpec.hostPort(it)?.let { (h, p) -> "stun:$h:${p ?: 3478}" } }
                .distinct()
    }
}
