/*
 * Rate-limits sending by time-based refill. Callers `refill` with the current time, then `take` a
 * chunk's size. The bucket starts empty.
 */
package galledor.messenger.core

/**
 * Байтовый токен-бакет для ограничения отправки: 375000 байт/с
 * (MAX_KBPS=3000), ёмкость — на MAX_BURST_MS=200 мс.
 */
class ConnTestTokenBucket(private var lastNs: Long) {
  var tokens = 0.0
    private set

  fun refill(ns: Long) {
    // Time that does not advance adds nothing. For example, a 10 ms gap adds 3750 bytes, capped at
    // 75000.
    if (ns <= lastNs) return
    tokens = minOf(tokens + BYTES_PER_S * (ns - lastNs) / 1e9, CAPACITY)
    lastNs = ns
  }

  fun take(n: Int): Boolean {
    // A failed take leaves the tokens unchanged.
    if (tokens < n) return false
    tokens -= n
    return true
  }

  companion object {
    /** kbps * 1000 / 8. */
    val BYTES_PER_S = ConnTestTuning.MAX_KBPS.toDouble() * 1000 / 8
    val CAPACITY = BYTES_PER_S * ConnTestTuning.MAX_BURST_MS / 1000
  }
}
