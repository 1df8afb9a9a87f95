/*
 * Fixed numbers for the VPN probe: its port, timeout, resend moments, and how long a hint shows
 * and holds.
 */
package galledor.messenger.core

/** Константы VPN-пробы и подсказки о ней.
 *  [RESEND_AT_MS] — моменты повторной отправки запроса от старта пробы. */
object VpnProbeTuning {
  const val STUN_PORT = 3478
  const val TIMEOUT_MS = 2000L
  val RESEND_AT_MS = longArrayOf(0, 500, 1500)
  const val HINT_SHOW_MS = 8000L
  const val HINT_HOLD_MS = 3000L
}
