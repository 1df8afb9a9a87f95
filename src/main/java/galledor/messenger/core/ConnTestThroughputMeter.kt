/*
 * Measures received throughput during one test window. `start` fixes the time origin and clears
 * the counts. `received` adds bytes to one-second buckets keyed by offset from start. `stop`
 * freezes counting, and `result` turns the totals into average and peak kbit/s.
 */
package galledor.messenger.core

import kotlin.math.roundToInt

/**
 * Счётчик принятых байтов по секундным корзинам. start сбрасывает и
 * открывает окно, stop закрывает его; байты вне окна не учитываются.
 * Потокобезопасен.
 */
class ConnTestThroughputMeter {
  private var startNs: Long? = null
  private val buckets = HashMap<Int, Long>()
  private var total = 0L
  private var open = false

  @Synchronized fun start(ns: Long) {
    startNs = ns
    buckets.clear()
    total = 0
    open = true
  }

  @Synchronized fun stop() {
    open = false
  }

  @Synchronized fun received(bytes: Int, ns: Long) {
    // Bytes arriving before any `start` call, after `stop`, or timestamped before `startNs` are
    // dropped.
    val s = startNs ?: return
    if (!open || ns < s) return
    // For example, 2.7 s after start gives bucket 2.
    val sec = ((ns - s) / 1_000_000_000L).toInt()
    buckets[sec] = (buckets[sec] ?: 0L) + bytes
    total += bytes
  }

  /** Средний и пиковый throughput (кбит/с). null, если данных нет или
   *  длительность измерения нулевая. */
  @Synchronized fun result(durationMs: Long): Pair<Int?, Int?> {
    if (total <= 0 || durationMs <= 0) return null to null
    // The peak is searched only over whole seconds of the duration, with at least one second. For
    // example, 6500 ms checks buckets 0–5.
    val secs = maxOf((durationMs / 1000).toInt(), 1)
    val peak = (0 until secs).maxOf { buckets[it] ?: 0L }
    // Bytes·8/ms equals kbit/s. For example, 750000 bytes over 6000 ms gives 1000.
    val avgKbps = (total * 8.0 / durationMs).roundToInt()
    // A bucket holds one second's bytes. For example, 200000 bytes gives 1600 kbit/s.
    val peakKbps = (peak * 8.0 / 1000.0).roundToInt()
    return avgKbps to peakKbps
  }
}
