/*
 * Keeps the server's conn_foreign flag and the last verdict under one lock. now combines the flag
 * with the phone state through VpnVerdictRule and logs only on a change. wipe resets both, so the
 * next non-null verdict is logged afresh.
 */
package galledor.messenger.core

/**
 * Текущий VPN-verdict из состояния телефона и conn_foreign с сервера.
 * Слой состояния поверх VpnVerdictRule.
 */
class VpnVerdict {
  private var connForeign: Boolean? = null
  private var last: Boolean? = null
  private val _lines = mutableListOf<String>()
  /** Строки лога — только при смене verdict. */
  val lines: List<String> @Synchronized get() = _lines.toList()

  @Synchronized fun setConnForeign(v: Boolean?) { connForeign = v }

  @Synchronized fun connForeign(): Boolean? = connForeign

  /** logout: обнуляем conn_foreign и последний verdict. */
  @Synchronized fun wipe() { connForeign = null; last = null }

  /** Verdict для данного состояния телефона; при смене пишет строку в лог. */
  @Synchronized fun now(phone: Boolean?): Boolean? {
    val v = VpnVerdictRule.verdict(phone, connForeign)
    // Example: with phone true and conn_foreign null the verdict is true; if last was null a line
    // is added, and repeating the call adds nothing.
    if (v != last) { last = v; val l = VpnVerdictRule.line(phone, connForeign, v); _lines += l; CoreLog.line(l) }
    return v
  }
}
