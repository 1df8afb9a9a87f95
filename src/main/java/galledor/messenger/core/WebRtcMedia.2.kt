/*
 * Holds the WebRTC media side of a call. It lazily builds one PeerConnectionFactory with a shared
 * EGL context, an audio device module that reports microphone failures, and video codec factories.
 * It also lazily creates two renderers: one for the own preview and one for the remote video.
 * Mute, hold and peer hold are plain flags whose setters recompute the enabled state of the local
 * audio, remote audio and local video tracks, so the order of toggling never matters. State goes
 * out through StateFlows and Compose state, events go to the owner through replaceable callbacks,
 * and many internal ForTests members expose counters and queues.
 */
package galledor.messenger.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpParameters
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class WebRtcMedia(
    private val ctx: Context,
    signalingUp: () -> Boolean = { true },
) : CallMedia {

    override val state: StateFlow<MediaState> = _state

    private val _video = MutableStateFlow(VideoInfo("none"))
    override val video: StateFlow<VideoInfo> = _video

    private val _micUnavailable = MutableStateFlow(false)
    override val micUnavailable: StateFlow<Boolean> = _micUnavailable
    override val micSilenced = micMonitor.silenced

    private var track: AudioTrack? = null
    private var remoteAudio: AudioTrack? = null
    private var videoTrack: VideoTrack? = null

    /**
     * Микрофон. Пока true, своя аудиодорожка выключена — собеседник меня не слышит, звонок при
     * этом идёт дальше.
     */
    override var muted = false
        set(v) {
            field = v
            // The track is on only when neither muted nor held, so unmuting during hold keeps it
            // off. For example, with muted=false and held=true, setEnabled gets false.
            track?.setEnabled(!v && !held)
        }

    /**
     * Удержка (hold). Глушит свою дорожку, удалённый звук и своё видео (видео — только если
     * камера включена). Снятие возвращает всё; смена состояния зовёт [holdChanged].
     */
    override var held = false
        set(v) {
            // The old value is captured before assignment so that holdChanged fires only on a real
            // change. Assigning the same value still reapplies the track states.
            val wasHeld = field
            field = v
            track?.setEnabled(!v && !muted)
            remoteAudio?.setEnabled(!v)
            // Unholding restores own video only when the current VideoInfo says the camera is on.
            // Otherwise a camera that was switched off during hold would come back.
            videoTrack?.setEnabled(!v && _video.value.cameraOn)
            if (wasHeld != v) holdChanged()
        }

    /** Собеседник поставил звонок на удержку; смена состояния зовёт [holdChanged]. */
    override var peerHeld = false
        set(v) {
            // Repeated identical reports from the peer return here without calling holdChanged.
            if (field == v) return
            field = v
            holdChanged()
        }

    // Giving up is allowed only when neither side has the call on hold.
    private val giveUpAllowed: Boolean
        get() = !held && !peerHeld

    private var speakerOn = false
    private var autoSpeaker = false

    override var speaker: Boolean
        get() = speakerOn
        set(v) {
            speakerOn = v
            // Если маршрутом звука управляет система — отдаём выбор ей, иначе переключаем сами.
            val by = routeBySystem
            // When routeBySystem is null, the speaker is switched locally through applySpeakerOwn.
            // Otherwise the whole choice is passed to that callback.
            if (by != null) by(v) else applySpeakerOwn(v)
            // При выключении колонки сбрасываем автоматическое включение.
            if (!v) autoSpeaker = false
        }

    // While this is non-null, the speaker setter delegates routing to it instead of switching the
    // output itself.
    override var routeBySystem: ((Boolean) -> Unit)? = null

    override var onLocalSdp: (String, String, Int) -> Unit = { _, _, _ -> }
    override var onLocalIce: (String, String, Int, Int) -> Unit = { _, _, _, _ -> }
    override var onGiveUp: (Boolean) -> Unit = { }
    override var onCellularHold: (Boolean) -> Unit = { }

    var relayOnlyForCheck = false

    var lastStopLine: String? = null
        private set

    // The Handler is bound to the main looper. The audio error callbacks use it to move their flag
    // and log updates off the audio thread.
    private val main: Handler = Handler(Looper.getMainLooper())

    // One EGL context is created on first use and shared by the encoder, the decoder and both
    // renderers.
    private val egl: EglBase by lazy { EglBase.create() }

    internal var videoEncoderFactoryForTests: ((VideoEncoderFactory) -> VideoEncoderFactory)? = null

    private val factory: PeerConnectionFactory by lazy {
        // The library must be initialized before the builder is used. The lazy delegate makes this
        // run once per instance.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                .createInitializationOptions()
        )
        // Ошибки записи приходят с аудиопотока — флаг и лог ставим на главном.
        val micFailed = { what: String ->
            main.post {
                // Only the first failure is logged, while the flag is set on every report.
                // Repeated errors therefore leave the state unchanged.
                if (!_micUnavailable.value) {
                    CoreLog.e("CALL", "медиа: микрофон не работает ($what) — собеседник меня не слышит")
                }
                _micUnavailable.value = true
            }
        }
        val adm = JavaAudioDeviceModule.builder(ctx.applicationContext)
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(errorMessage: String) {
                    micFailed(errorMessage)
                }

                override fun onWebRtcAudioRecordStartError(
                    errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                    errorMessage: String,
                ) {
                    micFailed(errorMessage)
                }

                override fun onWebRtcAudioRecordError(errorMessage: String) {
                    micFailed(errorMessage)
                }
            })
            .createAudioDeviceModule()
        VideoCodecPref.system
        val trials = FieldTrials.forFactory(ctx)
        val builder = PeerConnectionFactory.builder()
        // Field trials are applied only when FieldTrials.forFactory returns a non-null value.
        if (trials != null) builder.setFieldTrials(trials)
        val withAdm = builder.setAudioDeviceModule(adm)
        // The test wrapper takes effect only if it is set before the factory is first read. After
        // that, the lazy value is fixed.
        val wrapForTests = videoEncoderFactoryForTests
        // The two boolean flags enable the Intel VP8 encoder and the H.264 high profile in the
        // library's default encoder factory.
        val encoder: VideoEncoderFactory = DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
        withAdm.setVideoEncoderFactory(wrapForTests?.invoke(encoder) ?: encoder)
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    private val localRendererLazy = lazy {
        // The own preview is drawn mirrored, cropped to fill its view, and layered above the
        // remote video surface.
        SurfaceViewRenderer(ctx).apply {
            init(egl.eglBaseContext, null)
            setMirror(true)                                       // своё превью — зеркально
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            // своё превью — поверх удалённого видео
            setZOrderMediaOverlay(true)
        }
    }
    private val localRenderer: SurfaceViewRenderer by localRendererLazy

    private val remoteRendererLazy = lazy {
        SurfaceViewRenderer(ctx).apply {
            init(egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            // The new and old sizes are taken from the layout bounds. For example, l=0, r=720 with
            // ol=0, or=1080 gives nw=720 and oldW=1080, which is passed to remoteViewSized.
            addOnLayoutChangeListener(View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
                val nw = r - l; val oldW = or - ol
                val nh = b - t; val oldH = ob - ot
                // сообщаем только о реальной смене размера
                if (nw == oldW && nh == oldH) return@OnLayoutChangeListener
                remoteViewSized(oldW, oldH, nw, nh)
            })
        }
    }
    private val remoteRenderer: SurfaceViewRenderer by remoteRendererLazy

    /** Флаги кадров своего превью и удалённого видео — Compose-state. */
    private var localFrame by mutableStateOf(false)
    private var remoteFrame by mutableStateOf(false)

    internal var clearsForTests: Int = 0

    internal val localFrameForTests: Boolean
        get() = localFrame

    internal val remoteFrameForTests: Boolean
        get() = remoteFrame

    // Remote ICE candidates are queued here, and the queue's info and error messages are logged
    // under the CALL tag.
    private val pending = RemoteIceQueue<IceCandidate>({ CoreLog.i("CALL", it) }, { CoreLog.e("CALL", it) })

    private var iceAddErrors = IceAddErrors()

    internal val iceAddErrorLinesForTests: List<String>
        get() = iceAddErrors.lines()

    internal val iceAddedForTests = mutableListOf<String>()

    internal val remoteIceQueueForTests: RemoteIceQueue<IceCandidate>
        get() = pending

    private var generation = 0

    var routeStep: RouteStep? = null
        private set

    var routeRelayNode: String? = null
        private set

    var ownRelayNode: String? = null
        private set

    var ownBy: OwnNodeBy = OwnNodeBy.NONE
        private set

    val ownByVpn: Boolean
        get() = ownBy == OwnNodeBy.VPN

    // The check defaults to systemVpn() and may return null. vpnNow passes that result through
    // vpnVerdict.now.
    internal var phoneVpn: () -> Boolean? = { systemVpn() }

    internal val vpnVerdict = VpnVerdict()

    internal fun vpnNow(): Boolean? = vpnVerdict.now(phoneVpn())

    internal var ownFallbacksForTests: Int = 0
        private set

    private val ownTrace = OwnPathTrace()

    internal val ownPathForTests: OwnPath
        get() = ownTrace.result()

    internal var setConfigurationCalls = 0
        private set

    internal var newConnectionsForTests = 0
        private set

    internal var restartAdvancesForTests = 0
        private set

    private var pcId = 0

    internal val connectionIdForTests: Int
        get() = pcId

    val routeLines = mutableListOf<String>()

    var replaceFailsForTests = false

    internal var libraryDegradationForTests = false

    internal var degradationForTests: RtpParameters.DegradationPreference? = null

    internal var videoRampDisabledForTests = false

    internal var videoCapturerForTests: (() -> VideoCapturer)? = null

    val videoLadderLines = mutableListOf<String>()

    override val vpnVideoLimit: StateFlow<VpnVideoLimit> = _vpnVideoLimit

    internal var viaForTests: String? = null

    val vpnVideoLines = mutableListOf<String>()

    // Each runnable is a single fixed instance. Handler.removeCallbacks matches by instance, so
    // posting and cancelling must both use these fields.
    private val restartRunnable = Runnable { iceRestart() }

    private val giveUpRunnable = Runnable { giveUp() }

    // The constructor value is stored in a var so it can be replaced later. Its default reports
    // signaling as always up.
    var signalingUp: () -> Boolean = signalingUp

    val fixLines = mutableListOf<String>()

    internal var softRestartsForTests = 0
        private set

    internal var steerMergedForTests = 0
        private set

    // A non-null value means a soft restart is pending, as softPendingForTests reads it.
    private var softPending: String? = null

    internal val softPendingForTests: Boolean
        get() = softPending != null

    internal val generationForTests: Int
        get() = generation

    // Zero means no loss is recorded. lostForTests treats any non-zero value as lost.
    private var lostAt = 0L

    internal val lostForTests: Boolean
        get() = lostAt != 0L

    // The callback is optional and stays null until the owner sets it.
    var onCallSummary: ((CallSummary) -> Unit)? = null
}
