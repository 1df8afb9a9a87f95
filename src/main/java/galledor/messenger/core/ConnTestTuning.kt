/*
 * Fixed sizes, rate limits and timings for a connection-test run. All durations are in
 * milliseconds.
 */
package galledor.messenger.core

/** Константы прогонки теста соединения. */
object ConnTestTuning {
  const val CHUNK_BYTES = 16_384
  const val BUFFER_BYTES = 256L * 1024
  /**
   * Together with `MAX_BURST_MS`, this sets the token bucket to 375000 bytes/s with a 75000-byte
   * capacity.
   */
  const val MAX_KBPS = 3_000
  const val MAX_BURST_MS = 200
  const val PROBE_BYTES = 160
  const val PROBE_RATE_PER_S = 50
  /**
   * The fallback STUN port of `ConnTestSpec.variants`.
   */
  const val STUN_PORT = 3478

  /** Таймаут установки соединения. */
  const val CONNECT_TIMEOUT_MS = 8_000L

  /** Интервал опроса. */
  const val POLL_MS = 50L

  /** Длительность пробы. */
  const val PROBE_MS = 8_000L

  /** Длительность замера пропускной способности. */
  const val THROUGHPUT_MS = 6_000L

  /** Запас времени после пробы. */
  const val PROBE_GRACE_MS = 1_000L

  /** Период тика отправки. */
  const val SEND_TICK_MS = 10L

  /** Предельное время прогона одного варианта. */
  const val VARIANT_DEADLINE_MS = 30_000L
}
