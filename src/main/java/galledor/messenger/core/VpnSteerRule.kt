/*
 * Pure decisions for steering. It maps probe outcomes to reason strings, formats log lines under
 * the VPNSTEER area, and picks the network to prefer when the connection is created.
 */
package galledor.messenger.core

/** Правила автоматического направления звонка в обход VPN:
 *  решение при создании соединения и формат строк лога. */
object VpnSteerRule {

  const val AREA = "VPNSTEER"

  /** Шаг направления в строке лога. */
  enum class Action(val code: String) {
    CREATE("create"),     // при создании соединения
    UPDATE("update"),     // на лету
    LATE("late"),         // проба пришла после сдачи: только запись, без действий
    FALLBACK("fallback"); // сдались
  }

  /** Причина отката. */
  const val NO_CONNECT = "no_connect"

  /** Итог пробы → причина перехода. */
  fun reason(bypass: Bypass): String = when (bypass) {
    // Only POSSIBLE gets a bare reason; every other outcome becomes "probe_" followed by its code.
    Bypass.POSSIBLE -> "possible"
    else -> "probe_${bypass.code}"
  }

  /**
   * Example: call tag t, CREATE and possible give the body "call=t action=create reason=possible".
   */
  fun line(call: String, action: Action, reason: String): String =
      CoreLog.format(AREA, "call=$call action=${action.code} reason=$reason")

  /** Момент создания соединения: проба уже не бежит и дала possible → её физическая
   *  сеть; иначе null. */
  fun atCreate(last: ProbeOutcome?, probeRunning: Boolean): PhysNet? =
      if (!probeRunning && last?.bypass == Bypass.POSSIBLE) last.phys else null
}
