/*
 * Pure rules for the server's conn_foreign field. parse reads it from a config, verdict combines
 * it with the phone state, and the mark and line functions format the log text.
 */
package galledor.messenger.core

import org.json.JSONObject

/**
 * Правило conn_foreign: разбор конфига, verdict и формат строки лога.
 */
object VpnVerdictRule {
  const val AREA = "VPN"
  const val FIELD = "conn_foreign"

  fun parse(config: JSONObject?): ConnForeignParse {
    // An absent or JSON-null field is not an error: both the value and the message stay null.
    if (config == null || !config.has(FIELD) || config.isNull(FIELD)) return ConnForeignParse(null, null)
    val raw = config.opt(FIELD)
    if (raw is Boolean) return ConnForeignParse(raw, null)
    // Any non-Boolean value is reported with its class name, for example a string value gives
    // "(String)".
    return ConnForeignParse(null, "$FIELD не true/false (${raw?.javaClass?.simpleName ?: "?"})")
  }

  /** home — факт; foreign/null → идём по phone. */
  fun verdict(phone: Boolean?, connForeign: Boolean?): Boolean? = when (connForeign) {
    // Only a server "home" (false) overrides the phone; foreign or unknown defers to it, so phone
    // off with foreign still gives false.
    false -> false
    else -> phone
  }

  /** on/off/иное → true/false/null. */
  fun phoneOf(mark: String): Boolean? = when (mark) {
    "on" -> true
    "off" -> false
    else -> null
  }

  /** conn_foreign → метка сервера. */
  fun srvMark(connForeign: Boolean?): String = when (connForeign) {
    true -> "foreign"
    false -> "home"
    else -> "?"
  }

  fun line(phone: Boolean?, connForeign: Boolean?, result: Boolean?): String =
      CoreLog.format(AREA, "phone=${PathMarks.vpn(phone)} srv=${srvMark(connForeign)} → ${PathMarks.vpn(result)}")
}
