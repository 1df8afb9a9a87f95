/*
 * Manages one WebRTC peer connection for a call: it builds local offers and answers, orders video
 * codecs with H264 first when that is chosen, and sets sender encoding limits so audio gets
 * priority over video. An offer or answer is created on a library thread, then posted to the main
 * looper, where it is set as the local description and handed to onLocalSdp with the current
 * generation. Video senders take either a VPN limit or a step from the degradation ladder, never
 * both. Each video sender's settings are read back to check that the sender actually accepted
 * them.
 */
package galledor.messenger.core

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpCapabilities
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Every callback from the library is posted to main before it touches pc, generation or
 * onLocalSdp, so all state is read and changed on the main looper.
 */
class WebRtcMedia : CallMedia {

    // ── Управление букетом кодеков ───────────────────────────────────────────────
    /** Подмена выбора кодека видео в тестах; null = настоящий {VideoCodecPref.system}. */
    internal var codecChoiceForTests: VideoCodecPref.Choice? = null

    /**
     * Подмена порядка кодеков, который получился после фильтра — в тестах; null = штатный
     * порядок из {VideoCodecPref.h264First}.
     */
    internal var codecOrderForTests: ((List<RtpCapabilities.CodecCapability>) -> List<RtpCapabilities.CodecCapability>)? = null

    private var pc: PeerConnection? = null
    private var track: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    /**
     * Both VPN values are passed to VpnVideoRule.limit, which decides whether a video sender gets
     * a VPN limit instead of a ladder step.
     */
    private var vpnApplied: VpnVideoLimit? = null
    private var vpnVideo: VpnVideoLimit? = null
    private val _video = MutableStateFlow<VideoInfo>(VideoInfo.Off.info)
    /**
     * Gets the SDP type ("offer" or "answer"), the SDP text and the generation current when the
     * post ran, always on the main thread.
     */
    override var onLocalSdp: (type: String, sdp: String, gen: Int) -> Unit = { _, _, _ -> }
    private val main = Handler(Looper.getMainLooper())

    // Номер соединения — уходит вместе со своим локальным SDP.
    private var generation = 0

    // Лестница деградации видео.
    private var videoLadder = VideoLadder()

    /**
     * Passed unchanged to VpnVideoRule.limit.
     */
    private var mediaVia: String? = null

    // Строки о порядке видеокодеков в SDP.
    internal val vcodecLines = mutableListOf<String>()

    /**
     * Does nothing when there is no connection or the chosen preference does not put H264 first;
     * the codec list comes from the factory's receiver capabilities.
     */
    private fun preferH264() {
        val connection = pc ?: return
        val choice = codecChoiceForTests ?: VideoCodecPref.system
        if (!choice.h264First) return
        val caps = getFactory().getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs!!
        var order = VideoCodecPref.h264First(caps, { it.mimeType }, { it.parameters })
        // A test hook returns the list to use in place of the filtered order; when the hook is
        // null the order is left as it is.
        codecOrderForTests?.invoke(order)?.let { order = it }
        // Только живые видеотранссиверы.
        val video = connection.transceivers.filter { tx ->
            tx.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && !tx.isStopped
        }
        // A rejected order is only logged, so that transceiver keeps the library's order and the
        // loop goes on to the others.
        for (tx in video) {
            val res = tx.setCodecPreferences(order)
            if (res.isError) {
                CoreLog.e(
                    "CALL",
                    "медиа: H264 первым не принято (mid=${tx.mid}): " +
                            "${res.error()?.message ?: "без описания"} — порядок кодеков библиотеки"
                )
            }
        }
    }

    /**
     * Each entry is also stored in vcodecLines so the order can be checked later; "-" means
     * VideoCodecPref found no video order in the SDP.
     */
    private fun logSdpOrder(type: String, sdp: String) {
        val line = VideoCodecPref.sdpVideoOrder(sdp)
        val msg = "медиа: порядок видеокодеков SDP $type: ${line ?: "-"}"
        vcodecLines.add(msg)
        CoreLog.i("CALL", msg)
    }

    private fun makeOffer(iceRestart: Boolean = false) {
        val connection = pc ?: return
        if (iceRestart) vpnPathRestart()
        preferH264()

        val createObserver = object : Sdp() {
            override fun onCreateSuccess(d: SessionDescription) {
                main.post {
                    // The connection may be replaced before this post runs; an offer created for
                    // an older connection is then dropped and never sent.
                    if (connection != pc) {
                        CoreLog.i("CALL", "медиа: offer прежнего соединения — пропуск")
                        return@post
                    }
                    logSdpOrder("offer", d.description)
                    connection.setLocalDescription(Sdp("своё SDP"), d)

                    onLocalSdp("offer", d.description, generation)
                }
            }

            override fun onCreateFailure(e: String) {
                main.post { CoreLog.e("CALL", "медиа: offer не создан: $e") }
            }
        }

        val constraints = MediaConstraints()

        // Audio is always requested. Video is requested when the video state is on or a local
        // video track exists, so an audio-only call with no track offers "false".
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", if (_video.value.isVideo || videoTrack != null) "true" else "false"
            )
        )
        if (iceRestart) constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        connection.createOffer(createObserver, constraints)
    }

    private fun makeAnswer() {
        val connection = pc ?: return
        preferH264()
        // Unlike the offer, this reads pc again when the post runs and does not compare it with
        // the connection that created the answer.
        connection.createAnswer(object : Sdp() {
            override fun onCreateSuccess(d: SessionDescription) {
                main.post {
                    logSdpOrder("answer", d.description)
                    pc?.setLocalDescription(Sdp("своё SDP"), d)
                    onLocalSdp("answer", d.description, generation)
                }
            }

            override fun onCreateFailure(e: String) {
                main.post { CoreLog.e("CALL", "медиа: answer не создан: $e") }
            }
        }, MediaConstraints())
    }

    private fun prioritizeAudio() {
        val pc = pc ?: return
        for (sender in pc.senders ?: return) {
            val params = sender.parameters
            val isAudio = sender.track()?.kind() == "audio"
            val isVideo = sender.track()?.kind() == "video"
            // A fresh ladder for each video sender makes its start step come from a new
            // VideoLadder.
            if (isVideo) videoLadder = VideoLadder()
            val limit = if (isVideo) VpnVideoRule.limit(vpnVideo, vpnNow(), mediaVia, vpnApplied) else null
            val step = if (isVideo && limit == null && rampEnabled()) videoLadder.step else null
            // A VPN limit takes precedence: for example, a limit gives ÷2.0 with the limit's fps
            // and no ladder step. Without a limit, and with the ramp enabled, the ladder step
            // supplies both values.
            val scaleDownBy = if (limit != null) 2.0 else step?.scaleDownBy
            val maxFramerate = limit?.maxFps ?: step?.maxFps

            for (enc in params.encodings) {
                if (isAudio) {
                    enc.networkPriority = 3
                    enc.bitratePriority = 4.0
                } else {
                    enc.networkPriority = 1
                    enc.bitratePriority = 1.0
                    // Without a VPN limit, video encodings are capped at 1 500 000 bps.
                    enc.maxBitrateBps = limit?.maxBps ?: 1_500_000
                    enc.maxFramerate = maxFramerate
                }
                scaleDownBy?.let { enc.scaleResolutionDownBy = it }
            }
            val videoDegr = if (isAudio) null else videoDegradation()
            videoDegr?.let { params.degradationPreference = it }

            // The limit is reported as failed only when the sender rejected the parameters and a
            // VPN limit was part of them.
            if (!sender.setParameters(params)) {
                CoreLog.e(
                    "CALL",
                    "медиа: настройки отправителя ${if (isAudio) "звука" else "видео"} не приняты (setParameters) — приоритет звука и предпочтение видео не действуют"
                )
                if (limit != null) vpnLimitFailed(limit, "setParameters=false")
            } else if (!isAudio) {
                // Читаем параметры обратно: проверяем, что отправитель действительно принял настройки.
                val readBack = sender.parameters
                val gotScale = readBack.encodings.firstOrNull()?.scaleResolutionDownBy
                val gotFps = readBack.encodings.firstOrNull()?.maxFramerate
                val degrOk = readBack.degradationPreference == videoDegr
                val scaleOk = scaleDownBy == null || gotScale == scaleDownBy
                // The fps is compared only against a ladder step; under a VPN limit, only the
                // scale and the degradation preference are checked.
                val fpsOk = step == null || gotFps == step.maxFps
                val accepted = degrOk && scaleOk && fpsOk
                if (!accepted) {
                    CoreLog.e(
                        "CALL",
                        "видео: настройки отправителя не приняты (хотели ${videoDegr?.name ?: "умолчание"}, ÷${scaleDownBy ?: "—"}, ${maxFramerate ?: "—"} к/с; стало ${readBack.degradationPreference?.name ?: "умолчание"}, ÷${gotScale ?: "—"}, ${gotFps ?: "—"} к/с) — при нехватке связи упадёт разрешение или старт не 720p30"
                    )
                } else {
                    CoreLog.i(
                        "CALL",
                        "видео: при нехватке связи — ${videoDegr?.name ?: "умолчание библиотеки (проверка)"}, " +
                                "старт ${if (limit != null) "÷${scaleDownBy?.toInt()} (VPN, без лестницы)" else if (step != null) "${step.code} (лестница)" else if (isVideo) "без лестницы (проверка)" else "— (своей видеодорожки нет)"}"
                    )
                }
                // The ladder starts moving only after its step was confirmed by the read-back.
                if (accepted && step != null) ladderLog(videoLadder.startMove())
                // Called for every video sender, including one with no limit, and gets the
                // read-back parameters.
                if (isVideo) vpnLimitApplied(limit, readBack)
            }
        }
    }
}
