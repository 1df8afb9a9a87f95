/*
 * Collects probe statistics: callers count each send with noteSent, pass each received datagram
 * with its arrival time to received, and read a snapshot from result. Packets carry the layout
 * that packet writes and parse reads. After close, arrivals are ignored but result stays readable.
 */
package galledor.messenger.core

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Measures loss, jitter and round-trip percentiles of a probe packet stream from the send count and
 * the received packets with their timestamps. Owns its own locking.
 */
class ConnTestProbeMeter {
  private val seen = HashSet<Int>()
  private val loopsMs = ArrayList<Double>()
  private var last: Pair<Long, Long>? = null // (sentTsNs, recvTsNs)
  private var jitterMs = 0.0
  private var sent = 0
  private var open = true

  @Synchronized
  fun noteSent() {
    sent++
  }

  @Synchronized
  fun close() {
    open = false
  }

  @Synchronized
  fun received(data: ByteArray, recvTsNs: Long) {
    val p = parse(data) ?: return
    if (!open) return
    val (seq, sentTs) = p
    if (recvTsNs < sentTs) return // impossible input, never admit negative loop time
    // A repeated sequence number adds no loop time, so loss counts unique arrivals only.
    if (!seen.add(seq)) return // dup
    loopsMs.add((recvTsNs - sentTs) / 1e6)
    last?.let { (prevSent, prevRecv) ->
      // arrival gap minus send gap, smoothed with gain 1/16
      val d = (recvTsNs - prevRecv - (sentTs - prevSent)) / 1e6
      jitterMs += (abs(d) - jitterMs) / 16
    }
    last = sentTs to recvTsNs
  }

  data class Result(val lossPct: Double?, val jitterMs: Int?, val p50: Int?, val p95: Int?)

  @Synchronized
  fun result(): Result {
    val sorted = loopsMs.sorted()
    /**
     * Nearest rank on sorted loop times: with 5 samples, p95 takes index round(0.95*4)=4, the
     * largest.
     */
    fun pct(p: Double) = if (sorted.isEmpty()) null else sorted[min(sorted.size - 1, (p * (sorted.size - 1)).roundToInt())].roundToInt()
    /**
     * Loss caps arrivals at sent, so 10 sent and 8 seen gives 20.0; jitter needs two arrivals.
     */
    return Result(
      if (sent == 0) null else 100.0 * (sent - min(seen.size, sent)) / sent,
      if (seen.size >= 2) jitterMs.roundToInt() else null,
      pct(0.50),
      pct(0.95),
    )
  }

  companion object {
    /** Wire: [0..3]=seq(i32), [4..11]=sentTsNs(i64), rest padding to `size`. */
    fun packet(seq: Int, sentTsNs: Long, size: Int = ConnTestTuning.PROBE_BYTES): ByteArray =
      ByteBuffer.allocate(maxOf(size, 12)).putInt(seq).putLong(sentTsNs).array()

    /**
     * Datagrams under 12 bytes give null, and the padding is never read.
     */
    fun parse(d: ByteArray): Pair<Int, Long>? {
      if (d.size < 12) return null
      val b = ByteBuffer.wrap(d)
      return b.getInt(0) to b.getLong(4)
    }
  }
}
