/*
 * Describes one connection-test variant per TURN protocol and builds the list of variants from ICE
 * server JSON objects. `variants` reads each server's `urls`, uses `proto` to classify each URL
 * and `hostPort` to pick a host, then derives one shared STUN URL for that server. Specs come out
 * in server order, and within each server in `ConnTestProto.entries` order.
 */
package galledor.messenger.core

import org.json.JSONObject
import galledor.messenger.ui.ConnTestProto

/** Один прогоняемый вариант: TURN-URL одного протокола и STUN-URL того же хоста. */
data class ConnTestSpec(
  val node: String,
  val proto: ConnTestProto,
  val url: String,
  val username: String?,
  val credential: String?,
  /** stun:host:port тем же хостом, из которого берётся TURN-URL. */
  val stunUrl: String,
) {
  /**
   * Only the node and protocol code are printed, so `url`, `username` and `credential` never
   * appear in log output made from this string.
   */
  override fun toString(): String = "ConnTestSpec($node/${proto.code})"

  companion object {
    /** Имена узлов статистики звонков (CallStatsSample.TURN_NODES); прочие
     *  имена заменяются на «?». */
    val KNOWN_NODES: Set<String> = CallStatsSample.TURN_NODES

    /** Протокол TURN-URL: turns → TLS, turn с transport=tcp → TCP, прочий
     *  turn → UDP, иначе null. */
    fun proto(url: String): ConnTestProto? = when {
      url.startsWith("turns:") -> ConnTestProto.TLS
      url.startsWith("turn:") ->
        if (url.contains("transport=tcp")) ConnTestProto.TCP else ConnTestProto.UDP
      else -> null
    }

    /** Разбор turn:host:port?params. IPv6 — в скобках. */
    fun hostPort(url: String): Pair<String, Int?>? {
      // Everything before the first colon is taken as the scheme. A URL with no colon at all
      // yields null.
      val colon = url.indexOf(':').takeIf { it >= 0 } ?: return null
      val rest = url.substring(colon + 1).substringBefore('?')
      // An IPv6 host keeps its brackets, so it can be put straight back into a URL. For example,
      // `turn:[::1]:3478?transport=tcp` gives `"[::1]"` with port 3478.
      if (rest.startsWith("[")) {
        // `it > 1` rejects `[]` with nothing inside and a missing closing bracket.
        val end = rest.indexOf(']').takeIf { it > 1 } ?: return null
        val tail = rest.substring(end + 1)
        return rest.substring(0, end + 1) to
          (if (tail.startsWith(":")) tail.drop(1).toIntOrNull() else null)
      }
      // For example, `turn:example.org:443` gives `("example.org", 443)`. A missing or non-numeric
      // port gives a null port rather than rejecting the URL.
      val parts = rest.split(':')
      val host = parts.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return null
      return host to (parts.getOrNull(1)?.toIntOrNull())
    }

    private fun urls(obj: JSONObject): List<String> {
      // A server without a `urls` array yields no URLs, and `variants` then skips it.
      val arr = obj.optJSONArray("urls") ?: return emptyList()
      return List(arr.length()) { arr.optString(it) }
    }

    /** Сервер → варианты в порядке ice_servers. Пропускается сервер без
     *  проверяемого turn-URL либо без разбираемого адреса. */
    fun variants(ice: List<JSONObject>): List<ConnTestSpec> {
      val out = ArrayList<ConnTestSpec>()
      for (server in ice) {
        val list = urls(server)
        // The server's `node` is kept only if it is in `KNOWN_NODES`. Any other name, including a
        // missing one, becomes `"?"`.
        val node = server.optString("node").let { if (it in KNOWN_NODES) it else "?" }
        val udp = list.firstOrNull { proto(it) == ConnTestProto.UDP }
        // The host comes from the first UDP URL if there is one. Otherwise it comes from the first
        // URL of any recognised protocol.
        val host = udp ?: list.firstOrNull { proto(it) != null } ?: continue
        val (hostname, hostPort) = hostPort(host) ?: continue
        // STUN на порту UDP turn-URL, если он есть, иначе на 3478.
        val stunPort = (if (udp != null) hostPort else null) ?: ConnTestTuning.STUN_PORT
        val stunUrl = "stun:$hostname:$stunPort"
        for (p in ConnTestProto.entries) {
          // At most one spec is made per protocol per server: the first URL of that protocol wins.
          // Empty `username` or `credential` become null.
          list.firstOrNull { proto(it) == p }?.let { u ->
            out += ConnTestSpec(
              node, p, u,
              server.optString("username").takeIf(String::isNotEmpty),
              server.optString("credential").takeIf(String::isNotEmpty),
              stunUrl,
            )
          }
        }
      }
      return out
    }
  }
}
