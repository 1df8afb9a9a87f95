package galledor.messenger.core

/** Таймеры автоматического направления звонка. */
object VpnSteerTuning {
  /** Через сколько после направления проверить, идёт ли трафик всё ещё через VPN. */
  const val FALLBACK_MS = 6000L

  /** Перепроверка, когда телефон не ответил вовремя. */
  const val RECHECK_MS = 1000L
}
