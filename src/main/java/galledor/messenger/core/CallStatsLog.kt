/*
 * Collects per-sample call statistics into running totals and turns them into log lines and a
 * final record. Each `add` call compares the sample with the previous point on the same transport
 * conn. It updates byte, packet and loss accumulators, the RTT and jitter lists and the video
 * counters. Once at least 10 s have passed since the period anchor, it also returns a `CALLSTATS`
 * line for that interval. `summary` and `record` read the stored first, last and base points and
 * the accumulators. Calling them before any `add` yields "?" or null fields.
 */
package galledor.messenger.core

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * Дельты и периодики поверх [CallStatsSample]: end-of-call аккумуляторы, смена пути за
 * звонок, основной `CALLSTATS` раз в 10 с и итоговый `CALLSTATS_END`.
 */
class CallStatsLog(callId: String, private val talkStart: Long, thermStart: String = "?") {
    /** Число смен пути за звонок. */
    var pathChanges = 0
        /**
         * The first sample only reports its key. Only later differences between consecutive keys
         * increment this counter.
         */
        private set

    /** Сэмпл с моментом и номером transport-conn: дельты через смену conn не считаются. */
    private class Point(val at: Long, val sample: CallStatsSample, val conn: Int)
    /**
     * `last` is the previous point used for deltas. `first` is the base for the end summary and is
     * moved when the conn changes.
     */
    private var last: Point? = null
    private var first: Point? = null
    /** первый сэмпл с входящими аудиопакетами — база audio-loss в итоге */
    private var firstAudioIn: Point? = null
    /** первый сэмпл с видеопотоком — база v_kbps в итоге */
    private var firstVideo: Point? = null
    /**
     * Stays null until the first sample, so the first `add` always returns its path key as
     * changed.
     */
    private var lastPathKey: String? = null
    /**
     * Filled from every sample regardless of conn. It feeds the min/avg/max range in `summary` and
     * the percentiles in `record`.
     */
    private val rtts = mutableListOf<Double>()
    /**
     * Sums of per-pair packet and lost deltas. `lossAny` marks that at least one pair had valid,
     * non-negative deltas.
     */
    private var aGot = 0.0; private var aLost = 0.0; private var lossAny = false
    /**
     * Highest loss seen over the closed 10-second windows. `record` prefers it over the call-wide
     * ratio.
     */
    private var lossMax: Double? = null
    private val aOut = Acc(); private val aIn = Acc()
    private val vOut = Acc(); private val vIn = Acc()
    private val jitters = mutableListOf<Double>()
    /**
     * Smallest incoming video resolution by pixel area, stored as width to height.
     */
    private var minDown: Pair<Int, Int>? = null
    private var wasVideo = false
    /**
     * The qlim counters count video samples whose encoder limit was bandwidth or cpu. `summary`
     * divides them by `videoReads`.
     */
    private var bwReads = 0; private var cpuReads = 0; private var recoveries = 0
    private val aq = AudioQualityTrace()
    private val therm = ThermalTrace(thermStart, talkStart)

    /**
     * Rate accumulator over valid consecutive pairs. For example, bytes 1000→26000 over dt 2.0
     * adds 25000 bytes and 2 s, so `kbps` gives 25000·8/1000/2 = 100.
     */
    private class Acc {
        var bytes = 0.0; var secs = 0.0; var any = false
        fun add(prev: Double?, cur: Double?, dt: Double) {
            // A missing value, a counter that went down or a non-positive dt skips the pair.
            // Neither bytes nor seconds grow, so gaps do not dilute the rate.
            if (prev == null || cur == null || cur < prev || dt <= 0) return
            bytes += cur - prev; secs += dt; any = true
        }
        fun kbps(): Long? =
            if (!any || secs <= 0) null else (bytes * 8.0 / 1000.0 / secs).roundToLong()
    }

    /**
     * `pathChanged` is set only on the first sample or a path change. `line` and `videoPeriod` are
     * set only when a period closes, and `videoPeriod` also requires video.
     */
    class Out(val pathChanged: String?, val line: String?, val videoPeriod: VideoOutPeriod? = null)

    /**
     * Anchor of the current reporting window; each emitted line moves it to the sample that closed
     * the window.
     */
    private var periodStart: Point? = null

    fun noteRecovery() { recoveries++ }

    /** Сколько длился разговор к моменту [now] (старт talk). */
    fun talkMs(now: Long): Long = now - talkStart

    /**
     * Принять сэмпл. Возвращает ключ пути (на первом сэмпле или при смене), строку
     * CALLSTATS-периода (если пора) и окно video-out за период.
     */
    fun add(
        s: CallStatsSample, now: Long, video: Boolean,
        vpn: String = "?", conn: Int = 0,
        bypass: Bypass? = null, steer: Steer = Steer.NONE,
    ): Out {
        // 1) смена пути
        var pathChanged: String? = null
        // Compared by string equality with the previous key; any difference counts as one change.
        val rawKey = s.pathKey
        if (lastPathKey == null) pathChanged = rawKey
        else if (lastPathKey != rawKey) { pathChanges++; pathChanged = rawKey }
        lastPathKey = rawKey
        s.rttS?.let { rtts.add(it) }
        s.jitterS?.let { jitters.add(it) }
        // Kept so that `record` can report the VPN seen on the latest sample.
        lastVpn = vpn

        // 2) дельты к предыдущему сэмплу — только в пределах одного conn
        val lastPoint = last
        // A previous point from another conn is ignored, because counters restart with a new
        // transport and the differences would be meaningless.
        val prev = lastPoint?.takeIf { it.conn == conn }
        if (prev != null) {
            // Elapsed time is converted to seconds, because the accumulators compute kbps per
            // second.
            val dt = (now - prev.at) / 1000.0
            aOut.add(prev.sample.audioOut?.bytes, s.audioOut?.bytes, dt)
            aIn.add(prev.sample.audioIn?.bytes, s.audioIn?.bytes, dt)
            if (video) {
                vOut.add(prev.sample.videoOut?.bytes, s.videoOut?.bytes, dt)
                vIn.add(prev.sample.videoIn?.bytes, s.videoIn?.bytes, dt)
            }
            // The audio quality trace receives every same-conn pair, even when packet counters are
            // missing.
            val pA = prev.sample.audioIn; val cA = s.audioIn; aq.pair(pA, cA)
            val d1 = if (pA?.packets != null && cA?.packets != null) cA.packets - pA.packets else null
            val d2 = if (pA?.lost != null && cA?.lost != null) cA.lost - pA.lost else null
            // A negative packet or lost delta drops the whole pair, so `aGot` and `aLost` stay
            // consistent with each other.
            if (d1 != null && d2 != null && d1 >= 0 && d2 >= 0) {
                aGot += d1; aLost += d2; lossAny = true
            }
        }
        val point = Point(now, s, conn)
        val firstPoint = first
        // After a conn change, the summary bases restart at this point. Later deltas then measure
        // counters from the new transport only.
        if (firstPoint != null && firstPoint.conn != conn) { first = point; firstVideo = null; firstAudioIn = null }
        // база audio-loss в итоге — первый сэмпл с входящими аудиопакетами
        if (firstAudioIn == null && s.audioIn?.packets != null) firstAudioIn = point
        if (video) {
            wasVideo = true
            // Counts every sample flagged as video and is the denominator for the qlim
            // percentages.
            videoReads++
            if (firstVideo == null && (s.videoOut != null || s.videoIn != null)) firstVideo = point
            if (s.videoOut?.qlim == "bandwidth") bwReads++
            if (s.videoOut?.qlim == "cpu") cpuReads++
            s.videoIn?.let {
                if (it.width > 0 && it.height > 0) {
                    val mn = minDown
                    // Compared by pixel area. For example, 640x360 (230400) replaces a stored
                    // 1280x720 (921600).
                    if (mn == null || it.width * it.height < mn.first * mn.second)
                        minDown = it.width to it.height
                }
            }
        }
        if (first == null) first = point
        last = point

        // 3) периодика: строка раз в 10 с
        val anchor = periodStart ?: run { periodStart = point; return Out(pathChanged, null) }
        // With the anchor at 0 ms, a sample at 9500 ms returns no line, while one at 10200 ms
        // closes a 10.2 s period.
        if (now - anchor.at < CallStatsTuning.PERIOD_MS) return Out(pathChanged, null)
        // If the anchor belongs to another conn, a default-constructed sample serves as the base
        // instead of counters from that conn.
        val pBase = if (anchor.conn == conn) anchor.sample else CallStatsSample()
        val intervalLoss = lossPctValue(pBase.audioIn, s.audioIn)
        // Only intervals with a computable loss update the maximum.
        if (intervalLoss != null) lossMax = maxOf(lossMax ?: intervalLoss, intervalLoss)
        val periodLine = periodLine(
            pBase, s, (now - anchor.at) / 1000.0,
            (now - talkStart) / 1000.0, video, vpn, bypass, steer,
        ) + " " + aq.closeWindow(s.jitterS).logFields() +
            " therm=" + therm.level
        // The next window starts exactly where this one ended, so periods chain without gaps or
        // overlap.
        periodStart = point
        // окно video-out за тот же период
        val videoPeriod = if (video) VideoOutPeriod(
            endMs = now, durMs = now - anchor.at,
            outKbps = kbpsValue(pBase.videoOut, s.videoOut, (now - anchor.at) / 1000.0),
            outLossPct = s.videoOutLossPct,
        ) else null
        return Out(pathChanged, periodLine, videoPeriod)
    }

    /**
     * `a` is the period base and `b` the current sample. `dt` is the interval length and `t` the
     * seconds since talk start, both in seconds.
     */
    fun periodLine(
        a: CallStatsSample, b: CallStatsSample, dt: Double, t: Double, video: Boolean,
        vpn: String = "?", bypass: Bypass? = null, steer: Steer = Steer.NONE,
    ): String {
        // TURN node and protocol are printed only when the local candidate is relay; otherwise
        // they show "-".
        val (lk, rk) = b.candidate
        val relay = lk == "relay"
        return CoreLog.format(
            "CALLSTATS",
            (listOf(
                "call=${call}",
                "t=${t.roundToLong()}",
                "path=${b.path}",
                "lc=$lk",
                "rc=$rk",
                "turn=${if (relay) b.turnNode ?: "?" else "-"}",
                "turn_proto=${if (relay) b.turnProto ?: "?" else "-"}${b.rturnField()}",
                "net=${PathMarks.net(b.net)}",
                PathMarks.fields(vpn, b.net, bypass, steer),
                "rtt_ms=${ms(b.rttS)}",
                "jitter_ms=${ms(b.jitterS)}",
                "a_kbps=${kbps(a.audioOut, b.audioOut, dt)}/${kbps(a.audioIn, b.audioIn, dt)}",
                "a_loss_pct=${lossPct(a.audioIn, b.audioIn)}",
            ) + (if (video) listOf(
                "v_kbps=${kbps(a.videoOut, b.videoOut, dt)}/${kbps(a.videoIn, b.videoIn, dt)}",
                "v_up=${frame(b.videoOut)}",
                "v_down=${frame(b.videoIn)}",
                "v_loss_pct=${lossPct(a.videoIn, b.videoIn)}",
                "v_freeze=${delta(a.videoIn?.freezes, b.videoIn?.freezes)}",
                "qlim=${qlim(b.videoOut)}",
            ) else listOf("v_kbps=-", "v_up=-", "v_down=-", "v_loss_pct=-", "v_freeze=-", "qlim=-")
            ) + listOf(
                "avail_up_kbps=${b.availOutBps?.let { (it / 1000.0).roundToLong().toString() } ?: "?"}",
            ) + encoderFields(a.videoOut, b.videoOut, b.videoOutLossPct, video)).joinToString(" "),
        )
    }

    /**
     * Call-wide rates and loss are measured between stored base points and the last point, not
     * summed from accumulators. This differs from `record`.
     */
    fun summary(now: Long, end: String, video: Boolean): String {
        var a = first; val b = last
        // Video rates start at the first sample that carried a video stream, if there was one.
        val vFirst = if (firstVideo != null) firstVideo else a
        val rttRange = if (rtts.isEmpty()) "?" else
            "${ms(rtts.min())}/${ms(rtts.average())}/${ms(rtts.max())}"
        // Falls back to `first` when no sample ever reported incoming audio packets.
        val lossBase = firstAudioIn ?: a
        return CoreLog.format("CALLSTATS_END", (listOf(
            "call=${call}",
            "talk_s=${((now - talkStart) / 1000.0).roundToLong()}",
            "path=${b?.sample?.path ?: "?"}",
            "path_changes=$pathChanges",
            "rtt_ms=$rttRange",
            "a_loss_pct=${lossPct(lossBase?.sample?.audioIn, b?.sample?.audioIn)}",
        ) + (if (!wasVideo && !video) listOf(
            "v_kbps=-", "v_down_min=-", "qlim_bw_pct=-", "qlim_cpu_pct=-", "v_freeze=-"
        ) else {
            // база v_kbps — первый видео-сэмпл
            if (vFirst != null) a = vFirst
            // Without both points the interval is 0, so `kbps` prints "?".
            val vdt = if (a != null && b != null) (b.at - a.at) / 1000.0 else 0.0
            // For example, 3 bandwidth-limited reads out of 12 video reads give 25.
            fun pct(v: Int) = if (videoReads == 0) "?" else
                (v * 100.0 / videoReads).roundToLong().toString()
            listOf(
                "v_kbps=${kbps(a?.sample?.videoOut, b?.sample?.videoOut, vdt)}/" +
                    kbps(a?.sample?.videoIn, b?.sample?.videoIn, vdt),
                "v_down_min=${minDown?.let { "${it.first}x${it.second}" } ?: "?"}",
                "qlim_bw_pct=${pct(bwReads)}",
                "qlim_cpu_pct=${pct(cpuReads)}",
                "v_freeze=${delta(a?.sample?.videoIn?.freezes, b?.sample?.videoIn?.freezes)}",
            )
        }) + listOf("recov=$recoveries", "end=${endReason(end)}")).joinToString(" "))
    }

    /**
     * Структурированная сводка звонка. Video-поля — только если видео было
     * (иначе null).
     */
    fun record(
        callId: String, now: Long, endedAtUtcMs: Long, end: String,
        video: Boolean, caller: Boolean, app: String, country: String,
        own: OwnPath = OwnPath.NOT_ASSIGNED,
    ): CallSummary {
        // Per-sample fields such as path, net and candidates come from the last sample only.
        val b = last
        val s = b?.sample
        val (lk, rk) = s?.candidate ?: ("?" to "?")
        val vOutCalled = wasVideo || video
        // суммарная; округление до 0.1
        val lossPctTotal: Double? = if (lossAny && aGot + aLost > 0)
            round1(aLost * 100.0 / (aGot + aLost)) else null
        // максимум по 10-секундным окнам, иначе — суммарная
        val lossPctMax: Double? = when {
            // If no 10-second window closed, the value falls back to the call-wide ratio.
            lossMax != null -> round1(lossMax!!)
            lossAny && aGot + aLost > 0 -> round1(100.0 * aLost / (aGot + aLost))
            else -> null
        }
        return CallSummary(
            callId = callId, role = if (caller) "caller" else "callee",
            app = app, net = CallSummary.net(s?.net),
            vpn = if (lastVpn in CallSummary.VPN) lastVpn else "?", country = country,
            media = if (vOutCalled) "video" else "audio",
            path = s?.path ?: "?",
            node = when { lk == "relay" -> s?.turnNode ?: "?"; lk != "?" -> "-"; else -> "?" },
            rnode = when { rk == "relay" -> s?.remoteNode ?: "?"; rk != "?" -> "-"; else -> "?" },
            talkS = (talkMs(now) / 1000.0).roundToLong().coerceAtMost(CallSummary.TALK_S_MAX),
            rttP50 = percentile(rtts, 50)?.let { msOf(it) },
            rttP95 = percentile(rtts, 95)?.let { msOf(it) },
            rttMax = rtts.maxOrNull()?.let { msOf(it) },
            jitterP50 = percentile(jitters, 50)?.let { msOf(it) },
            aLossAvg = lossPctTotal, aLossMax = lossPctMax,
            aKbpsIn = aIn.kbps(), aKbpsOut = aOut.kbps(),
            video = if (!vOutCalled) null else CallSummary.Video(
                kbpsIn = vIn.kbps(), kbpsOut = vOut.kbps(),
                resMin = minDown?.let { "${it.first}x${it.second}" },
            ),
            recov = recoveries, pathChanges = pathChanges,
            end = CallSummary.end(endReason(end)),
            endedAtUtcMs = endedAtUtcMs,
            own = own,
            aQ = aq.result(),
            therm = therm.result(now),
        )
    }

    /** Строка THERM-перехода. */
    fun thermChange(level: String, now: Long): String? = therm.change(level, now)

    /** Снимок термо-состояния на момент [now]. */
    fun thermal(now: Long): ThermalState = therm.result(now)

    /** Итог аудио-качества за звонок. */
    fun audioQuality(): AudioQuality = aq.result()

    /**
     * Shared formatting helpers. A missing or invalid input prints "?" rather than failing.
     */
    companion object {
        const val AREA = "CALLSTATS"
        const val AREA_END = "CALLSTATS_END"

        /** Encoder-дельты и оба qlim-таймера за период; без видео — все поля «-». */
        fun encoderFields(
            a: CallStatsSample.Stream?,
            b: CallStatsSample.Stream?,
            outLossPct: Double?,
            video: Boolean,
        ): List<String> {
            // Without video every encoder field is printed as "-", in the fixed `ENCODER_FIELDS`
            // order.
            if (!video) return ENCODER_FIELDS.map { "$it=-" }
            val fd = diff(a?.framesEncoded, b?.framesEncoded)
            // Average QP is the qpSum delta divided by the frames-encoded delta. For example, 3000
            // over 100 frames gives 30.0; zero frames gives "?".
            val avgQp = diff(a?.qpSum, b?.qpSum)?.let { sum ->
                if (fd == null || fd <= 0) "?"
                else "%.1f".format(Locale.ROOT, sum / fd)
            } ?: "?"
            return listOf(
                "v_tgt_kbps=${b?.targetBps?.let { rounded(it / 1000.0) } ?: "?"}",
                "v_qp=$avgQp",
                "v_fenc=${rounded(fd)}",
                "v_fsent=${rounded(diff(a?.framesSent, b?.framesSent))}",
                "v_kf=${rounded(diff(a?.keyFrames, b?.keyFrames))}",
                "v_qlim_bw_ms=${rounded(diff(a?.qlimBwS, b?.qlimBwS)?.times(1000))}",
                "v_qlim_cpu_ms=${rounded(diff(a?.qlimCpuS, b?.qlimCpuS)?.times(1000))}",
                "v_out_loss_pct=${outLossPct?.let {
                    "%.1f".format(Locale.ROOT, it)
                } ?: "?"}",
            )
        }
        // Seconds are converted to rounded milliseconds. For example, 0.0425 becomes 43 (42.5
        // rounds half up).
        fun ms(s: Double?): String = s?.let { (it * 1000).roundToLong().toString() } ?: "?"
        fun kbpsValue(a: CallStatsSample.Stream?, b: CallStatsSample.Stream?, dt: Double): Double? {
            val b1 = a?.bytes; val b2 = b?.bytes
            // A byte counter that went down, usually a reset, yields null instead of a negative
            // rate.
            if (b1 == null || b2 == null || dt <= 0 || b2 < b1) return null
            return (b2 - b1) * 8.0 / 1000.0 / dt
        }

        fun kbps(a: CallStatsSample.Stream?, b: CallStatsSample.Stream?, dt: Double): String =
            kbpsValue(a, b, dt)?.let { it.roundToLong().toString() } ?: "?"

        fun lossPctValue(a: CallStatsSample.Stream?, b: CallStatsSample.Stream?): Double? {
            val p1 = a?.packets; val p2 = b?.packets; val l1 = a?.lost; val l2 = b?.lost
            if (p1 == null || p2 == null || l1 == null || l2 == null) return null
            val dp = p2 - p1; val dl = l2 - l1
            // For example, packets 1000→1950 and lost 10→60 give dp 950 and dl 50, so 50·100/1000
            // = 5.0%.
            if (dp < 0 || dl < 0 || dp + dl <= 0) return null
            return dl * 100.0 / (dp + dl)
        }

        fun lossPct(a: CallStatsSample.Stream?, b: CallStatsSample.Stream?): String =
            lossPctValue(a, b)?.let { "%.1f".format(Locale.ROOT, it) } ?: "?"

        /** Перцентиль выборки (nearest-rank). Пусто ⇒ null. */
        fun percentile(values: List<Double>, p: Int): Double? {
            if (values.isEmpty()) return null
            val sorted = values.sorted()
            val rank = ceil(p / 100.0 * sorted.size).toInt().coerceIn(1, sorted.size)
            return sorted[rank - 1]
        }

        /** Секунды → миллисекунды с округлением. */
        fun msOf(s: Double): Long = (s * 1000).roundToLong()

        // `Math.rint` rounds half to even. For example, 2.25 gives 22.5, which rounds to 22, so
        // the result is 2.2.
        fun round1(v: Double): Double = Math.rint(v * 10.0) / 10.0

        // The difference is truncated toward zero, and a decreasing counter prints "?".
        fun delta(a: Double?, b: Double?): String =
            if (a == null || b == null || b < a) "?"
            else (b - a).toLong().toString()

        private fun diff(prev: Double?, cur: Double?): Double? = when {
            prev == null || cur == null || cur < prev -> null
            else -> cur - prev
        }

        private fun rounded(v: Double?): String = v?.roundToLong()?.toString() ?: "?"

        fun frame(s: CallStatsSample.Stream?): String {
            if (s == null || s.width <= 0 || s.height <= 0) return "?"
            val fps = s.fps?.roundToLong()?.toString() ?: "?"
            return "${s.width}x${s.height}@$fps"
        }

        /** Причина ограничения качества encoder'а; неизвестное значение ⇒ «?». */
        fun qlim(s: CallStatsSample.Stream?): String =
            s?.qlim?.takeIf { it in setOf("none", "bandwidth", "cpu", "other") } ?: "?"

        // Accepts 1 to 32 lowercase ASCII letters or underscores; anything else becomes "?".
        private val END_REASON = Regex("[a-z_]{1,32}")

        fun endReason(r: String?): String =
            r?.takeIf { it.matches(END_REASON) } ?: "?"

        // Field names in output order. They are used directly only for the no-video placeholders.
        val ENCODER_FIELDS = listOf(
            "v_tgt_kbps", "v_qp", "v_fenc", "v_fsent", "v_kf",
            "v_qlim_bw_ms", "v_qlim_cpu_ms", "v_out_loss_pct",
        )
        // Up to 8 hex digits or hyphens. `call` keeps the first 8 characters of callId only if
        // they all match.
        private val CALL_PREFIX = Regex("[0-9a-fA-F-]{1,8}")
    }

    /** Префикс callId (до 8 hex-символов) для логов; иначе «?». */
    val call: String = callId.take(8).let { if (it.matches(CALL_PREFIX)) it else "?" }

    /**
     * Declared after `call` but initialized in the constructor. The first `add` overwrites it.
     */
    private var lastVpn = "?"
    /**
     * Incremented only by samples that `add` receives with the video flag.
     */
    private var videoReads = 0
}
