/*
 * Keeps the outgoing video sender's RTP encoding parameters in line with two policies: a VPN cap
 * (bitrate, framerate and halved resolution) and a bandwidth-driven ladder of resolution and
 * framerate steps. The configured limit, connection verdicts and path samples all lead into
 * vpnVideoRecheck. It asks VpnVideoRule for the wanted cap, writes it to every encoding, reads the
 * parameters back and records in vpnApplied the cap that actually landed. The ladder moves through
 * videoRampRead only while no cap is in force, and it restarts from the last bandwidth reading
 * when the cap is lifted. Log lines are kept in two lists as well as sent to CoreLog.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters

class WebRtcMedia : CallMedia {
    /**
     * Published cap. It stays null until a path sample has reported a chosen candidate pair (see
     * publishVpnLimit).
     */
    private val _vpnVideoLimit =
        MutableStateFlow<VpnVideoLimit?>(null)
    /**
     * Limit requested through setVpnVideo. It is an input to VpnVideoRule, not necessarily the cap
     * in force.
     */
    private var vpnVideo: VpnVideoLimit? = null
    /**
     * Set only by a sample with a chosen pair and cleared only by resetVpnPath.
     */
    private var viaSampled = false

    private var pc: PeerConnection? = null
    /**
     * Last reported media path. It is "?" before any sample and after a path restart.
     */
    private var mediaVia = "?"
    /**
     * Cap confirmed by reading the sender parameters back; null means no cap is in force.
     */
    private var vpnApplied: VpnVideoLimit? = null
    /**
     * Latest non-null outgoing bandwidth estimate; a null sample keeps the old value. It seeds the
     * new ladder when the cap is lifted.
     */
    private var lastAvailOutBps: Double? = null

    /**
     * Ramp readings whose conn differs from this id are dropped.
     */
    private var pcId = 0
    private var track: AudioTrack? = null
    private val _video = MutableStateFlow(VideoInfo())
    private val vpnVerdict = VpnVerdict()
    private var videoLadder = VideoLadder()
    private val videoLadderLines = mutableListOf<String>()
    private val vpnVideoLines = mutableListOf<String>()

    internal var ladderSetParamsFailsForTests = false

    /**
     * All three fields of the first encoding must match exactly, including ÷2, and a null limit
     * always counts as landed. Example: wanted 500000 bit/s but the encoding reads 300000, so the
     * failure path runs and vpnApplied is cleared.
     */
    private fun vpnLimitApplied(limit: VpnVideoLimit?, got: RtpParameters) {
        val e = got.encodings.firstOrNull()
        val landed =
            limit == null || (e != null &&
                e.maxBitrateBps == limit.maxBps &&
                e.maxFramerate == limit.maxFps &&
                e.scaleResolutionDownBy == 2.0)
        if (!landed) {
            vpnLimitFailed(
                limit!!,
                "стало ${e?.maxBitrateBps ?: "—"} бит/с, " +
                    "${e?.maxFramerate ?: "—"} к/с, ÷${e?.scaleResolutionDownBy ?: "—"}")
            return
        }
        // Same cap as before, so a repeated recheck logs and publishes nothing.
        if (limit == vpnApplied) return
        vpnApplied = limit
        vpnVideoLog(
            if (limit != null)
                VpnVideoRule.onLine(limit, mediaVia)
            else VpnVideoRule.offLine(mediaVia))
        publishVpnLimit()
    }

    /**
     * The rejected cap is logged as an error. A cap previously in force is dropped and an off line
     * is logged before republishing.
     */
    private fun vpnLimitFailed(limit: VpnVideoLimit, what: String) {
        vpnVideoLog(
            "vpn_limit не принят " +
                "(хотели ${limit.maxBps} бит/с, " +
                "${limit.maxFps} к/с, ÷2; $what) — " +
                "видео при VPN не ограничено",
            error = true)
        if (vpnApplied != null) {
            vpnApplied = null
            vpnVideoLog(VpnVideoRule.offLine(mediaVia))
        }
        publishVpnLimit()
    }

    /**
     * Before a chosen pair has been sampled, consumers see null even while a cap is in force.
     */
    private fun publishVpnLimit() {
        _vpnVideoLimit.value =
            if (viaSampled) vpnApplied else null
    }

    /**
     * Clears only path state; vpnApplied is untouched.
     */
    private fun resetVpnPath() {
        mediaVia = "?"
        viaSampled = false
        lastAvailOutBps = null
    }

    /**
     * Resetting first makes the publish emit null and lets the recheck evaluate the rule with the
     * path "?".
     */
    private fun vpnPathRestart() {
        resetVpnPath()
        publishVpnLimit()
        vpnVideoRecheck()
    }

    private fun vpnPathSample(
        via: String,
        availBps: Double?,
        pairChosen: Boolean
    ) {
        mediaVia = via
        if (pairChosen) viaSampled = true
        if (availBps != null) lastAvailOutBps = availBps
        // Recheck runs before publish so the published value reflects its outcome.
        vpnVideoRecheck()
        publishVpnLimit()
    }

    /**
     * Error messages are stored with an error prefix and sent to CoreLog at the matching level.
     */
    private fun vpnVideoLog(msg: String, error: Boolean = false) {
        vpnVideoLines += CoreLog.format(
            "VIDEO",
            if (error) "ОШИБКА $msg" else msg)
        if (error) CoreLog.e("VIDEO", msg)
        else CoreLog.i("VIDEO", msg)
    }

    override fun setVpnVideo(limit: VpnVideoLimit?) {
        // Nothing changes until a peer connection with a video sender exists.
        vpnVideo = limit
        vpnVideoRecheck()
    }

    override fun setConnForeign(v: Boolean?) {
        vpnVerdict.setConnForeign(v)
        vpnVideoRecheck()
    }

    override fun wipeConnForeign() {
        vpnVerdict.wipe()
        vpnVideoRecheck()
    }

    /**
     * Returns early without a peer connection or video sender, or when the rule's result equals
     * the applied cap, so repeated calls are cheap.
     */
    private fun vpnVideoRecheck() {
        val pc = pc ?: return
        val sender = pc.senders.firstOrNull {
            it.track()?.kind() == "video"
        } ?: return
        val limit = VpnVideoRule.limit(
            vpnVideo, vpnNow(), mediaVia, vpnApplied)
        if (limit == vpnApplied) return
        // Снятие VPN: лестница заново стартует от последнего замера
        // полосы. Включение VPN лестницу не трогает.
        val move = if (limit == null) {
            videoLadder = VideoLadder()
            videoLadder.startFrom(lastAvailOutBps)
        } else null
        // Ступень лестницы ставится только без VPN и при включённом разгоне.
        val rung = if (limit != null || move == null
            || !rampEnabled()) null else move.step
        val p = sender.getParameters()
        // Every encoding gets the same values. With a cap they are its bitrate, framerate and ÷2.
        // Without one they are 1_500_000 and the rung's framerate and scale, which are null when
        // there is no rung (for example, ramp disabled).
        for (e in p.encodings) {
            e.maxBitrateBps =
                limit?.maxBps ?: 1_500_000
            e.maxFramerate =
                limit?.maxFps ?: rung?.maxFps
            e.scaleResolutionDownBy =
                limit?.let { 2.0 } ?: rung?.scaleDownBy
        }
        // A rejected cap goes through vpnLimitFailed. A rejected lift only logs, leaving
        // vpnApplied set, so a later recheck that still yields null tries again.
        if (!sender.setParameters(p)) {
            if (limit != null) vpnLimitFailed(limit, "setParameters=false")
            else vpnVideoLog(
                "снятие vpn_limit не принято (setParameters=false) " +
                    "— видео остаётся ограниченным",
                error = true)
            return
        }
        // Success is judged on parameters read back from the sender, not on what was requested.
        val got = sender.getParameters()
        vpnLimitApplied(limit, got)
        // A non-null rung implies a non-null move.
        if (rung != null) ladderApplied(move!!, got)
    }

    /**
     * Проверяет, что ступень легла в параметры отправителя, и пишет это в лог.
     * Возвращает, принята ли ступень.
     */
    private fun ladderApplied(move: VideoLadderMove, got: RtpParameters): Boolean {
        val e = got.encodings.firstOrNull()
        // Only the first encoding's scale and framerate are compared; bitrate is not checked.
        return if (e != null && e.scaleResolutionDownBy == move.step.scaleDownBy && e.maxFramerate == move.step.maxFps) {
            ladderLog(move)
            true
        } else {
            CoreLog.e(
                "CALL",
                "видео: ступень ${move.step.code} не принята " +
                    "(хотели ÷${move.step.scaleDownBy}, ${move.step.maxFps} к/с; стало " +
                    "÷${e?.scaleResolutionDownBy ?: "умолчание"}, ${e?.maxFramerate ?: "—"} к/с) — ${move.line()}")
            false
        }
    }

    private fun ladderLog(move: VideoLadderMove) = ladderLogText(move.line())

    private fun ladderLogText(text: String) {
        videoLadderLines += CoreLog.format("VIDEO", text)
        CoreLog.i("VIDEO", text)
    }

    internal fun vpnVideoRecheckForTests() =
        vpnVideoRecheck()

    internal fun vpnPathSampleForTests(
        via: String,
        availBps: Double? = null,
        pairChosen: Boolean = true
    ) = vpnPathSample(
        via, availBps, pairChosen)

    internal val vpnAppliedForTests: VpnVideoLimit?
        get() = vpnApplied
    internal val mediaViaForTests: String
        get() = mediaVia

    private fun videoRampRead(
        availBps: Double?,
        conn: Int,
        nowMs: Long?,
        rttMs: Double?,
        outLossPct: Double?
    ) {
        // The ladder moves only with ramp enabled, video on, a matching connection and no VPN cap.
        if (!rampEnabled() ||
            !_video.value.isVideo() ||
            conn != pcId ||
            vpnApplied != null) return
        val sender = pc?.senders?.firstOrNull {
            it.track()?.kind() == "video"
        } ?: return
        val info = _video.value
        // Snapshot is taken before read so that a rejected step can be reverted.
        val before = videoLadder.snapshot()
        // True only when the camera is on, not paused and not held; passed to the ladder's read.
        val keepCap = info.cameraOn &&
            !info.paused &&
            !held
        val move = videoLadder.read(
            availBps, nowMs, keepCap, rttMs,
            outLossPct)
        // The hold line is logged even when no move follows.
        videoLadder.takeHoldLine()?.let(::ladderLogText)
        if (move == null) return
        val p = sender.getParameters()
        for (e in p.encodings) {
            e.scaleResolutionDownBy = move.step.scaleDownBy
            e.maxFramerate = move.step.maxFps
        }
        // Both failures revert the ladder. A false setParameters is logged here with the step
        // kept, while a read-back mismatch is logged by ladderApplied.
        if (!sender.setParameters(p))
            videoLadder.revertTo(before).also {
                CoreLog.e(
                    "CALL",
                    "видео: ступень ${move.step.code} не принята " +
                        "(setParameters=false) — ${move.line()}; " +
                        "ступень осталась ${before.step.code}")
            }
        else if (!ladderApplied(
                move, sender.getParameters()))
            videoLadder.revertTo(before)
    }

    /**
     * Test entry without timing, RTT or loss data; conn defaults to the current pcId.
     */
    internal fun videoRampReadForTests(
        availBps: Double?,
        conn: Int = pcId
    ) = videoRampRead(
        availBps, conn,
        null, null, null)

    internal fun videoRampReadForTests(
        availBps: Double?,
        nowMs: Long,
        rttMs: Double? = null,
        outLossPct: Double? = null,
        conn: Int = pcId
    ) = videoRampRead(
        availBps, conn,
        nowMs, rttMs, outLossPct)

    internal val videoLadderProbingForTests: Boolean
        get() = videoLadder.probing
    internal val videoLadderProbeAfterForTests: Long
        get() = videoLadder.probeAfterMs
    internal val videoLadderStepForTests: VideoStep
        get() = videoLadder.step
    internal val videoLadderHoldingForTests: Boolean
        get() = videoLadder.holding
    internal fun videoLadderPeriodForTests(
        p: VideoOutPeriod
    ) = videoLadder.period(p)

    private fun videoDegradation():
        RtpParameters.DegradationPreference =
        CallTuning.VIDEO_DEGRADATION

    /**
     * Returns null when there is no peer connection or video sender.
     */
    internal fun videoSenderParametersForTests(): RtpParameters? =
        pc?.senders?.firstOrNull { it.track()?.kind() == "video" }?.getParameters()

    /** Для тестов: параметры исходящего аудио. */
    internal fun audioSenderParametersForTests(): RtpParameters? =
        pc?.senders?.firstOrNull { it.track()?.kind() == "audio" }?.getParameters()

    /** Для теста: выключает все кодировки исходящего аудио. Возвращает, приняты ли параметры. */
    internal fun stopSendingAudioForTests(): Boolean {
        // Returns false without an audio sender; otherwise the result is whether the sender
        // accepted all encodings set inactive.
        val sender = pc?.senders?.firstOrNull { it.track()?.kind() == "audio" } ?: return false
        val p = sender.getParameters()
        for (e in p.encodings) e.active = false
        return sender.setParameters(p)
    }

    /** Для теста: дёрнуть обрыв связи. */
    internal fun connectionLostForTests() = connectionLost()
}
