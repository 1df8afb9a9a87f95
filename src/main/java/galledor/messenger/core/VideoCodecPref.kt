/*
 * Decides whether hardware H.264 should lead the video codec order by cross-checking the system
 * MediaCodec list against the WebRTC hardware encoder factory. The process-wide result is computed
 * once in the lazy system property, which logs it and stores the formatted line for tests. The
 * other helpers are pure: h264First reorders codec lists, sdpVideoOrder extracts the video codec
 * order from SDP, and statsLine condenses WebRTC stats into one log line.
 */
package galledor.messenger.core

import android.media.MediaCodecList
import android.os.Build
import org.webrtc.HardwareVideoEncoderFactory

/**
 * Выбор предпочтения видеокодека.
 */
object VideoCodecPref {

    const val H264_MIME = "video/avc"

    const val LOG_PERIOD_MS = 10_000L

    /**
     * Решение о предпочтении кодека.
     */
    data class Choice(val h264First: Boolean, val encoder: String?) {
        val logText: String
            get() = "pref=${if (h264First) "h264_hw" else "default"} hw_h264=${encoder ?: "-"}"
    }

    /** [error] — человекочитаемое расхождение для CoreLog.e, иначе null */
    data class Decision(val choice: Choice, val error: String?)

    /**
     * H264 первым — только когда аппаратный video/avc есть и в списке системы,
     * и у фабрики WebRTC. Расхождение между ними возвращается в [Decision.error].
     */
    fun decide(encoders: List<Encoder>, libraryHasHwH264: Boolean): Decision {
        /**
         * Only the first hardware encoder advertising video/avc (compared case-insensitively) is
         * taken, and later matches are ignored.
         */
        val system = encoders
            .firstOrNull { e -> e.hardware && e.mimeTypes.any { it.equals(H264_MIME, ignoreCase = true) } }
            ?.name
        /**
         * Both sources must agree for H264 to go first. Any disagreement keeps the library order
         * and adds an error text. For example, a system hardware encoder with libraryHasHwH264
         * false gives h264First=false, with the encoder name kept for logging.
         */
        return when {
            system != null && libraryHasHwH264 ->
                Decision(Choice(h264First = true, encoder = system), null)

            system == null && !libraryHasHwH264 ->
                Decision(Choice(h264First = false, encoder = null), null)

            system != null ->
                Decision(
                    Choice(h264First = false, encoder = system),
                    "аппаратный H264 $system есть в списке системы, но фабрика WebRTC " +
                        "его не выдаёт — порядок кодеков библиотеки",
                )

            else ->
                Decision(
                    Choice(h264First = false, encoder = null),
                    "фабрика WebRTC выдаёт аппаратный H264, а в списке системы " +
                        "аппаратного video/avc нет — порядок кодеков библиотеки",
                )
        }
    }

    /** То, что известно о кодеке, — без android.media.MediaCodecInfo */
    data class Encoder(val name: String, val mimeTypes: List<String>, val hardware: Boolean)

    /**
     * До API 29 флага isHardwareAccelerated нет — аппаратность определяется
     * по префиксу имени кодека.
     */
    private val LEGACY_HW_H264_PREFIXES = listOf("OMX.qcom.", "OMX.Exynos.")

    /**
     * Lists every regular-codec encoder with its MIME types. On API 29 and later the platform flag
     * decides hardware; earlier only the name prefixes do, so any other vendor encoder counts as
     * software there.
     */
    fun systemEncoders(): List<Encoder> =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { it.isEncoder }
            .map { info ->
                val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    info.isHardwareAccelerated
                } else {
                    LEGACY_HW_H264_PREFIXES.any { info.name.startsWith(it) }
                }
                Encoder(info.name, info.supportedTypes.toList(), hardware)
            }

    fun libraryHasHwH264(): Boolean =
        HardwareVideoEncoderFactory(null, true, true).supportedCodecs
            .any { it.name.equals("H264", ignoreCase = true) }

    /** Предпочтение на весь процесс. Системный выбор снимается на первом обращении. */
    val system: Choice by lazy {
        // Runs once, on the first access of system. Any error is logged before the choice, and
        // systemLineForTests is set only here, so it stays null until then.
        val decision = decide(systemEncoders(), libraryHasHwH264())
        decision.error?.let { CoreLog.e("VCODEC", it) }
        CoreLog.i("VCODEC", decision.choice.logText)
        systemLineForTests = CoreLog.format("VCODEC", decision.choice.logText)
        decision.choice
    }

    /**
     * Строка лога с выбором кодека в том виде, как её форматирует CoreLog.
     * null — [system] ещё не вычислялся.
     */
    @Volatile
    var systemLineForTests: String? = null
        private set

    /**
     * H264 первым (с packetization-mode=1 впереди), остальные кодеки —
     * в исходном порядке.
     */
    fun <T> h264First(codecs: List<T>, mime: (T) -> String, params: (T) -> Map<String, String>?): List<T> {
        // sortedBy is stable, so [VP8, H264 pm=0, H264 pm=1] becomes [H264 pm=1, H264 pm=0, VP8].
        // The MIME compared here is the SDP-style video/H264, not H264_MIME.
        val h264 = codecs.filter { mime(it).equals("video/H264", ignoreCase = true) }
            .sortedBy { if (params(it)?.get("packetization-mode") == "1") 0 else 1 }
        val rest = codecs.filterNot { mime(it).equals("video/H264", ignoreCase = true) }
        return h264 + rest
    }

    /**
     * Имена видеокодеков из m=video в порядке SDP, через запятую, без
     * rtx/red/ulpfec/flexfec-03. null — в SDP нет видео.
     */
    fun sdpVideoOrder(sdp: String): String? {
        val lines = sdp.lines().map { it.trim() }
        val m = lines.firstOrNull { it.startsWith("m=video ") } ?: return null
        // "m=video 9 UDP/TLS/RTP/SAVPF 96 97" loses the media word, port and protocol, leaving
        // payload types 96 and 97.
        val pts = m.split(" ").drop(3)
        // Rtpmap lines from all media sections are merged, and a repeated payload type keeps the
        // last name. "96 VP8/90000" maps 96 to VP8.
        val names = lines.filter { it.startsWith("a=rtpmap:") }
            .associate { val sp = it.removePrefix("a=rtpmap:"); sp.substringBefore(" ") to sp.substringAfter(" ").substringBefore("/") }
        // Payload types without an rtpmap are dropped. If only rtx/red/FEC entries remain, the
        // result is an empty string, not null.
        val codecs = pts.mapNotNull { names[it] }
        val fec = setOf("rtx", "red", "ulpfec", "flexfec-03")
        return codecs.filter { codec -> codec.lowercase() !in fec }.joinToString(",")
    }

    /**
     * Краткая строка статистики исходящего и входящего видео.
     * null — в статистике нет ни того, ни другого.
     */
    fun statsLine(stats: Map<String, Pair<String, Map<String, Any?>>>): String? {
        fun v(m: Map<String, Any?>, k: String) = m[k]?.toString() ?: "?"
        // Follows codecId to the codec entry and appends profile-level-id from sdpFmtpLine, giving
        // for example video/H264/42e01f. Any missing piece gives "?".
        fun codec(m: Map<String, Any?>) = (m["codecId"] as? String)?.let { stats[it]?.second }
            ?.let { c ->
                val prof = (c["sdpFmtpLine"] as? String)?.let { Regex("profile-level-id=([0-9a-fA-F]+)").find(it)?.groupValues?.get(1) }
                "${v(c, "mimeType")}${if (prof != null) "/$prof" else ""}"
            } ?: "?"

        // Only the first video entry in each direction is used, and a missing side prints out=- or
        // in=-.
        val out = stats.values.firstOrNull { it.first == "outbound-rtp" && it.second["kind"] == "video" }?.second
        val inb = stats.values.firstOrNull { it.first == "inbound-rtp" && it.second["kind"] == "video" }?.second
        return if (out == null && inb == null) null else {
            val outPart = out?.let {
                "out=${codec(it)} qlim=${v(it, "qualityLimitationReason")} " +
                    "fps=${v(it, "framesPerSecond")} size=${v(it, "frameWidth")}x${v(it, "frameHeight")}"
            } ?: "out=-"
            val inPart = inb?.let {
                "in=${codec(it)} dec=${v(it, "decoderImplementation")} pe=${v(it, "powerEfficientDecoder")} fps=${v(it, "framesPerSecond")}"
            } ?: "in=-"
            "$outPart $inPart"
        }
    }
}
