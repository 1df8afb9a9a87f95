/*
 * Holds the media side of a call behind the CallMedia interface: native WebRTC objects, audio
 * routing flags, video and route bookkeeping, and the flows the UI observes. Each public StateFlow
 * is a read-only view of a private MutableStateFlow, so only this class can change what observers
 * see. The EGL context, the peer connection factory and both renderers are created lazily, and
 * creating the factory or a renderer first creates the EGL context. System callbacks (recording
 * configuration changes, the Bluetooth SCO broadcast) write straight into fields and flows.
 * Actions are kept as fixed Runnable instances so a Handler can post them and later remove exactly
 * those posts.
 */
package galledor.messenger.core

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpCapabilities
import org.webrtc.RtpParameters
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import galledor.messenger.ui.AudioOutput
import android.view.View
import org.webrtc.RendererCommon
import org.webrtc.audio.JavaAudioDeviceModule
import android.os.Build
import android.os.SystemClock
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.SessionDescription
import org.webrtc.Camera2Enumerator
import org.webrtc.SmCamera2Capturer
import kotlinx.coroutines.flow.update
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import galledor.messenger.ui.AudioOutputKind
import java.util.concurrent.Executor
import java.util.TimeZone
import kotlinx.coroutines.flow.asStateFlow
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.MediaStream
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver

/**
 * The default cameraGranted lambda reads ctx, which Kotlin allows because ctx is an earlier
 * constructor parameter; passing another lambda replaces the CAMERA permission check without
 * touching the Context.
 */
class WebRtcMedia(
    private val ctx: Context,
    /** Разрешение на камеру выдано. */
    private val cameraGranted: () -> Boolean = {
        ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    },
    signalingUp: () -> Boolean = { true },
) : CallMedia {

    // StateFlow drops a write that equals the current value, so setting the same MediaState twice
    // notifies collectors only once.
    /**
     * Starts at NONE; start sets it to CONNECTING only after the connection and the audio track
     * exist.
     */
    /**
     * CONNECTING until the first connect, RECONNECTING during a loss, ACTIVE once connected.
     */
    /**
     * A timed-out non-relay-only step calls connectionLost only while the
     * state is still CONNECTING.
     */
    private val _state = MutableStateFlow(MediaState.NONE)
    override val state: StateFlow<MediaState> = _state

    /**
     * switchCamera updates frontCamera here once the capturer reports the switch.
     */
    private val _video = MutableStateFlow(VideoInfo())
    override val video: StateFlow<VideoInfo> = _video

    // Both mic flags start false, so observers that subscribe before any callback or check see a
    // usable, unsilenced microphone.
    private val _micUnavailable = MutableStateFlow(false)
    override val micUnavailable: StateFlow<Boolean> = _micUnavailable
    private val _micSilenced = MutableStateFlow(false)
    override val micSilenced: StateFlow<Boolean> = _micSilenced

    // Tracks whether the system silenced this app's recording.
    /**
     * AudioRecordingCallback exists only from API 24 (N), so older devices get null and nothing is
     * registered; each recording change reapplies the own output.
     */
    // Reports when the system silences the microphone of this app
    private val recordingWatch: AudioManager.AudioRecordingCallback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                // If any configuration reports this client as silenced, the flag is true. An empty
                // list gives false.
                _micSilenced.value = configs.any { it.isClientSilenced }
                if (routeBySystem == null) reapplyOwnOutput()
            }
        } else null

    // These handlers default to no-ops, so events raised before real handlers are assigned are
    // dropped instead of failing on null.
    /**
     * Gets the SDP type ("offer" or "answer"), the SDP text and the generation current when the
     * post ran, always on the main thread.
     */
    override var onLocalSdp: (type: String, sdp: String, gen: Int) -> Unit = { _, _, _ -> }
    override var onLocalIce: (String, String, Int, Int) -> Unit = { _, _, _, _ -> }
    override var onGiveUp: (Boolean) -> Unit = { }
    override var onCellularHold: (Boolean) -> Unit = { }

    // Handler bound to the main looper; a Runnable posted through it runs on the main thread,
    // whatever thread posted it.
    // The Handler is bound to the main looper. The audio error callbacks use it to move their flag
    // and log updates off the audio thread.
    /**
     * Timer callbacks, the recording callback and choseVia's result all run on the main looper
     * through this handler.
     */
    /**
     * Success callbacks post here, so their state changes run on the main thread.
     */
    /**
     * Every deferred retry and every statistics result is posted through this main-looper handler,
     * so the state below has a single writer thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val audio =
        ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Native WebRTC setup is deferred until first use.
    // One EGL context is created on first use and shared by the encoder, the decoder and both
    // renderers.
    private val egl: EglBase by lazy { EglBase.create() }

    // PeerConnectionFactory.initialize must run before builder(), and keeping both inside one lazy
    // block guarantees that order and runs them only once. The two true arguments to
    // DefaultVideoEncoderFactory enable the Intel VP8 encoder and H.264 High Profile. Encoder and
    // decoder share the EGL context, so the first access to factory also creates egl.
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

    // Typed as Lazy rather than delegated with by, so code can ask isInitialized() without
    // creating a SurfaceViewRenderer and the EGL context just to check. Each renderer is
    // initialised with the shared EGL context and no renderer events.
    /**
     * Each renderer is created and bound to the egl context only on first access, which
     * clearWindows relies on.
     */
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

    /**
     * Kept as a Lazy so code can check isInitialized and avoid creating the renderer just to read
     * its size or relayout it.
     */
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

    // Compose snapshot state: composables that read these flags recompose when they change, unlike
    // the plain var fields around them.
    /** Флаги кадров своего превью и удалённого видео — Compose-state. */
    private var localFrame by mutableStateOf(false)
    private var remoteFrame by mutableStateOf(false)

    /**
     * A non-null pc means media is running: prepare, unprepare and dialVideo then leave things
     * alone, and the give-up runnable acts only in that case.
     */
    /**
     * While null, remoteSdp skips descriptions; callbacks compare against it to detect a replaced
     * connection.
     */
    private var pc: PeerConnection? = null

    /**
     * Taken from the observer in start, right after the connection is created.
     */
    /**
     * Ramp readings whose conn differs from this id are dropped.
     */
    /** id observer'а текущего PeerConnection. */
    private var pcId = 0
    private var track: AudioTrack? = null
    private var audioSource: AudioSource? = null

    // Remote ICE candidates are queued here, and the queue's info and error messages are logged
    // under the CALL tag.
    /** Буфер удалённых кандидатов по поколениям. */
    private val pending = RemoteIceQueue<IceCandidate>(CallTuning.REMOTE_ICE_QUEUE_MAX, { CoreLog.i("CALL", it) }, { CoreLog.e("CALL", it) })

    /**
     * A var, so addRemoteIce captures the current instance per candidate and late failures are
     * recorded there.
     */
    private var iceAddErrors = IceAddErrors()
    internal val iceAddedForTests = mutableListOf<String>()
    private var servers: List<JSONObject> = emptyList()

    /**
     * Defaults to 2 per call; start raises it to 4 when the route plan begins at step C.
     */
    /**
     * Highest server "stage" allowed when there is no route step, no diagnostic path and no own
     * node. expandStage raises it one at a time, up to 4.
     */
    private var maxStage = 0

    // Номер соединения — уходит вместе со своим локальным SDP.
    /** Поколение переговоров; кандидатов старых поколений не применяем. */
    /**
     * Incremented each time the caller sends a new offer that adds video.
     */
    /** Текущее поколение соединения. */
    // Поколение соединения: растёт на каждом новом соединении и на ICE restart
    // шага; очередь [pending] узнаёт о новом соединении вместе с его поколением.
    private var generation = 0  // поколение предложения

    /** Последнее поколение, на которое принят ответ собеседника. */
    var negotiatedGeneration = 0
        private set

    /**
     * Maps each ICE URL to the "node" of the server entry it came from. makeConfig rebuilds it on
     * every call, and stop empties it.
     */
    private var routeUrlNodes: HashMap<String, String> = HashMap()
    private var ownBy = OwnNodeBy.COUNTRY

    // The check defaults to systemVpn() and may return null. vpnNow passes that result through
    // vpnVerdict.now.
    internal var phoneVpn: () -> Boolean? = { systemVpn() }
    private val vpnVerdict = VpnVerdict()

    /** Трассировка своего пути звонка. */
    private val ownTrace = OwnPathTrace()

    /**
     * Earlier peer connections. stop disposes them together with pc.
     */
    /** Закрытые прежние соединения. */
    private val retired = mutableListOf<PeerConnection>()

    /**
     * Own candidates paired with the generation they were made for, flushed in arrival order once
     * an answer is applied.
     */
    /**
     * Local candidates with an Int, collected while holdLocalIce is set. stop clears both.
     */
    /**
     * Cleared, with holdLocalIce set to true, each time replaceConnection installs a new
     * connection.
     */
    private val heldIce = mutableListOf<Pair<IceCandidate, Int>>()

    /** Call id of the outgoing video call that is ringing without media yet. */
    /**
     * Call id being dialled; start compares it with its callId to decide whether to keep the
     * output chosen while dialling.
     */
    private var dialFor: String? = null
    private var isCaller = false

    // All call-control and audio-route flags start false, so a fresh instance describes an
    // unmuted, unheld call on the default output with no SCO link.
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
    private var heldByCellular = false

    /** Собеседник поставил звонок на удержку; смена состояния зовёт [holdChanged]. */
    override var peerHeld = false
        set(v) {
            // Repeated identical reports from the peer return here without calling holdChanged.
            if (field == v) return
            field = v
            holdChanged()
        }

    /** Свои кандидаты придерживаются до принятия ответа. */
    private var holdLocalIce = false

    /**
     * Passed to MediaLimits.connectGiveUp, so whether the give-up check ends the call depends on
     * whether this call has already talked.
     */
    // был ли в этом звонке хоть один установленный разговор
    private var talkedThisCall = false
    private var speakerOn = false

    /**
     * Set only when videoSpeakerIfNeeded turns the speaker on itself. It is cleared by
     * dropAutoSpeaker or when setOutput picks a non-speaker output.
     */
    private var autoSpeaker = false

    /**
     * On versions before API 31, true once Bluetooth SCO has been requested. The legacy refresh
     * counts Bluetooth as current only when scoConnected also confirms it.
     */
    private var btSco = false
    private var scoConnected = false
    private var capturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var remoteAudio: AudioTrack? = null

    /** Трек/окно СОБЕСЕДНИКА — чтобы узнать, дошло ли до окна хоть что-то. */
    private var remoteVideo: VideoTrack? = null
    private var remoteShape: VideoShape? = null
    private var remoteShapeWatch: ShapeWatch? = null
    private var localWatch: FrameWatch? = null
    private var remoteWatch: FrameWatch? = null

    /**
     * Makes watchOutputs idempotent, so listeners are never registered twice.
     */
    private var watching = false

    // Лестница деградации видео.
    private var videoLadder = VideoLadder()
    private val videoLadderLines = mutableListOf<String>()

    /**
     * Passed unchanged to VpnVideoRule.limit.
     */
    /**
     * Last reported media path. It is "?" before any sample and after a path restart.
     */
    private var mediaVia = "?"

    /**
     * Published cap. It stays null until a path sample has reported a chosen candidate pair (see
     * publishVpnLimit).
     */
    private val _vpnVideoLimit = MutableStateFlow<VpnVideoLimit?>(null)
    override val vpnVideoLimit: StateFlow<VpnVideoLimit?> = _vpnVideoLimit
    private val vpnVideoLines = mutableListOf<String>()

    /**
     * Both VPN values are passed to VpnVideoRule.limit, which decides whether a video sender gets
     * a VPN limit instead of a ladder step.
     */
    /**
     * Cap confirmed by reading the sender parameters back; null means no cap is in force.
     */
    private var vpnApplied: VpnVideoLimit? = null

    /**
     * Limit requested through setVpnVideo. It is an input to VpnVideoRule, not necessarily the cap
     * in force.
     */
    private var vpnVideo: VpnVideoLimit? = null

    /** Test seam: wraps the video encoder factory. */
    internal var videoEncoderFactoryForTests: ((VideoEncoderFactory) -> VideoEncoderFactory)? = null
    internal var videoCapturerForTests: (() -> VideoCapturer)? = null

    /**
     * Подмена порядка кодеков, который получился после фильтра — в тестах; null = штатный
     * порядок из {VideoCodecPref.h264First}.
     */
    internal var codecOrderForTests:
        ((List<RtpCapabilities.CodecCapability>) -> List<RtpCapabilities.CodecCapability>)? = null

    // ── Управление букетом кодеков ───────────────────────────────────────────────
    /** Подмена выбора кодека видео в тестах; null = настоящий {VideoCodecPref.system}. */
    internal var codecChoiceForTests: VideoCodecPref.Choice? = null
    internal var degradationForTests: RtpParameters.DegradationPreference? = null
    internal var libraryDegradationForTests = false
    internal var videoRampDisabledForTests = false
    internal var ladderSetParamsFailsForTests = false
    internal var replaceFailsForTests = false
    internal var setConfigFailsForTests = false
    internal var cameraOpensForTests = 0
    internal var clearsForTests = 0

    /**
     * Incremented only in replaceConnection, while restartAdvancesForTests is incremented only in
     * routeAdvanceByRestart.
     */
    internal var newConnectionsForTests = 0
    internal var ownFallbacksForTests = 0
    internal var restartAdvancesForTests = 0

    /** Сколько раз послан мягкий ICE restart (для тестов). */
    internal var softRestartsForTests = 0
    internal var steerMergedForTests = 0
    internal var steerRestartsForTests = 0

    /**
     * Set to "clear" when undial releases the route it took, so tests can see the audio route was
     * let go.
     */
    /**
     * Records the last applySpeakerOwn request as "speaker" or "clear".
     */
    internal var commRequestForTests: String? = null
    internal var viaForTests: String? = null

    // Each runnable is a single fixed instance. Handler.removeCallbacks matches by instance, so
    // posting and cancelling must both use these fields.
    /**
     * These are fields so removeCallbacks can cancel exactly these instances. Lambdas posted
     * elsewhere cannot be cancelled and recheck state when they run.
     */
    /**
     * Removed from the main queue before every replacement and restart-based advance, so a queued
     * restart cannot fire against a replaced pc or repeat the offer just made.
     */
    private val restartRunnable = Runnable { iceRestart() }
    private val giveUpRunnable = Runnable { giveUp() }

    // The constructor value is stored in a var so it can be replaced later. Its default reports
    // signaling as always up.
    var signalingUp: () -> Boolean = signalingUp
    private var audioRepairState = AudioRepair.State()
    private val fixLines = mutableListOf<String>()
    private var ownRelayNode: String? = null

    /**
     * Read when ICE fails: false means the own node never reached a connection, so the failure is
     * treated as the node failing rather than a lost call.
     */
    private var ownConnected = false

    /**
     * Raised by start, ownTimer, ownFailed and ownStopped; a pending own timer acts only while its
     * captured value still matches.
     */
    private var ownSerial = 0
    private var ownStartMs = 0L
    private var routeStartMs = 0L

    /**
     * null means the current step has not connected yet; both delayed checks in routeStepTimers
     * read it.
     */
    private var routeConnectedMs: Long? = null
    private var routeRelaySeen = false
    private var routeRelayNode: String? = null

    /** Узел и пара, которые путь нёс на текущем шаге. */
    private var routeNodeNow: String? = null
    private var routePairNow: String? = null
    private var routePairEvents = 0
    private var routeOkPending = false

    /**
     * Identifies the current step's timers; routeValid compares a timer's captured value against
     * it.
     */
    private var routeSerial = 0

    /** Шаг идёт ICE restart'ом на тот же pc, а не новым соединением. */
    private var routeViaRestart = false

    // While this is non-null, the speaker setter delegates routing to it instead of switching the
    // output itself.
    override var routeBySystem: ((Boolean) -> Unit)? = null

    /**
     * Passed to NetChangeRule.delayMs when spacing soft restarts; softReset clears it.
     */
    private var lastSoftRestartMs: Long? = null
    private var lastNetRestartMs: Long? = null

    // A non-null value means a soft restart is pending, as softPendingForTests reads it.
    // причина назначенного, но ещё не выполненного ICE restart
    /**
     * Non-null while a soft restart waits for signaling; fireSoft sets it back to null on each
     * path that ends the wait, whether it fires, gives up, skips or finds no connection.
     */
    private var softPending: String? = null

    /** Серийник отложенного мягкого рестарта: вызовы [fireSoft] со старым серийником игнорируются. */
    private var softSerial = 0
    private var observerSerial = 0
    private var remoteIceCount = 0

    /** Поколение, для которого список кандидатов уже выведен по событию `selected`. */
    private var pairCandGen = 0

    // Zero means no loss is recorded. lostForTests treats any non-zero value as lost.
    /**
     * Nonzero while the connection counts as lost; a "lost" own-relay timer gives up the node only
     * if this is still nonzero when it fires.
     */
    // момент потери связи; 0 — связь есть
    private var lostAt = 0L

    /**
     * Latest non-null outgoing bandwidth estimate; a null sample keeps the old value. It seeds the
     * new ladder when the cap is lifted.
     */
    private var lastAvailOutBps: Double? = null
    private var lastStopLine: String? = null
    private var steerPref: PhysNet? = null
    private val routeLines = mutableListOf<String>()
    private var statsCallId: String = ""
    private var statsNodes: Map<String, String> = emptyMap()
    private var statsRemoteHosts: Map<String, String> = emptyMap()

    /**
     * Stays null until the first connect; statsRunnable stops reposting itself once it reads null.
     */
    /** Коллектор сэмплов текущего звонка. */
    private var callStats: CallStatsLog? = null
    internal var thermalSource: ThermalSource = AndroidThermalSource(ctx)
    private var thermUnlisten: (() -> Unit)? = null

    // One fixed instance, so every post and removal of the stats poll refers to the same Runnable.
    /**
     * Samples once, then reposts itself 1000 ms later; it returns without reposting when callStats
     * is null.
     */
    private val statsRunnable = object : Runnable {
        override fun run() {
            callStats ?: return
            sampleStats()
            main.postDelayed(this, 1000L)
        }
    }
    private val statsLines = mutableListOf<String>()

    // Probe outcomes are handed to the steering logic.
    internal val vpnProbe: VpnProbeController = VpnProbeController(AndroidVpnProbeEnv(ctx), main, ::choseVia).apply { onOutcome = { vpnSteer.onOutcome(it) } }
    private val vpnSteer: VpnSteer = VpnSteer(main, object : VpnSteer.Link {
        override fun created() = pc != null
        // The preference goes into the configuration; with restart the caller renegotiates the
        // path with an ICE restart.
        override fun apply(pref: PhysNet?, restart: Boolean): Boolean {
            steerPref = pref
            val p = pc ?: return false
            if (!applyConfig(p)) return false
            if (restart && isCaller) scheduleSoft("NETFIX", "направление VPN:", "направление VPN", 0L)
            return true
        }
        override fun via(cb: (String) -> Unit) = choseVia(cb)
        override fun steerChanged(s: Steer) = vpnProbe.setSteer(s)
    })
    var iceConnectedNow = false
        private set

    /**
     * Set after one restart on the current route step; the next restart tick advances the step
     * instead. Cleared on every connect.
     */
    private var routeRestartTried = false

    /**
     * Проход по путям звонка. [routeStep] — текущий шаг, [maxStage] — потолок
     * этапа, [ownRelayNode] — наш relay-узел, [routeRelayNode] — relay-узел,
     * по которому считаются серверы шага.
     */
    private var routeStep: RouteStep? = null
    private var relayOnlyForCheck = false
    private var lastSummaryForTests: CallSummary? = null

    // The callback is optional and stays null until the owner sets it.
    var onCallSummary: ((CallSummary) -> Unit)? = null
    private var diagPath: DiagPath? = null

    /**
     * networkChanged and audioRepair treat this like an ongoing recovery; only connected() clears
     * it.
     */
    private var diagSwitchPending = false
    private var diagTrace: DiagCalleeTrace? = null

    // Defaults to a lambda returning an empty string until another supplier is assigned.
    var diagNet: () -> String? = { "" }
    private val diagLines = mutableListOf<String>()

    /** Ends the call when media still hasn't connected after the answer. */
    private val connectGiveUpRunnable = Runnable {
        // Does nothing if media has already stopped or connectGiveUp says to keep waiting;
        // otherwise stop runs before onGiveUp(true).
        if (pc != null && MediaLimits.connectGiveUp(talkedThisCall)) {
            CoreLog.e(
                "CALL",
                "медиа: соединение не установилось за 30 с от ответа — завершаю (failed)"
            )
            stop()
            onGiveUp(true)
        }
    }
    private var vcodecLoggedAt = 0L

    // Строки о порядке видеокодеков в SDP.
    private val vcodecLines = mutableListOf<String>()

    /** Лог раскладки видео собеседника: последние 50 строк. */
    private val videoShapeLines = java.util.Collections.synchronizedList(mutableListOf<String>())

    // Like statsRunnable, a stable instance, so a pending relayout can be cancelled or posted
    // again without leaving duplicate copies.
    /**
     * A single Runnable instance, so main.removeCallbacks can find and remove it by identity.
     */
    private val relayoutLater = Runnable {
        relayoutRemote()
        shapeLine("раскладка вида собеседника обновлена (после анимации поворота)")
    }

    /**
     * Id of the output picked from the list. The speaker toggle and scoFailed clear it, and
     * reapplyOwnOutput reuses it while it is still listed.
     */
    private var chosenId: String? = null

    /**
     * Holds the API 31 listener instance so that watchOutputs(false) can remove the same object.
     */
    private var commListener: Any? = null
    private var setConfigurationCalls = 0
    private var trailDevicesPrimed = false
    private var trailMode: Int? = null
    private var trailModeListener: Any? = null
    private val trailDevices = TrailDevices(audio)

    // onCameraOpening counts opens in cameraOpensForTests, so a test can tell how many times the
    // camera was (re)opened, and camera errors are logged. A disconnect (the system took the camera)
    // goes to cameraLost on the main looper; freezes are ignored here.
    private val cameraEvents = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(errorDescription: String?) {
            CoreLog.e("CALL", "камера: ошибка: $errorDescription")
        }
        override fun onCameraDisconnected() {
            main.post { cameraLost("камера отключена") }
        }
        override fun onCameraFreezed(errorDescription: String?) {}
        override fun onCameraOpening(cameraName: String?) {
            cameraOpensForTests++
        }
        override fun onFirstFrameAvailable() {}
        override fun onCameraClosed() {}
    }

    // Polls the audio mode every CELLULAR_CHECK_MS while this code owns the audio (stop removes
    // it): a regular phone call taken (MODE_IN_CALL) holds our call, its end takes the hold off and
    // returns to communication mode.
    private val cellularWatch: Runnable = object : Runnable {
        override fun run() {
            val on = audio.mode == AudioManager.MODE_IN_CALL
            if (on != heldByCellular) {
                heldByCellular = on
                held = on
                if (!on) audio.mode = AudioManager.MODE_IN_COMMUNICATION
                CoreLog.i("CALL", if (on) "медиа: идёт обычный звонок — наш на удержании"
                    else "медиа: обычный звонок кончился — удержание снято")
                onCellularHold(on)
            }
            if (routeBySystem == null) main.postDelayed(this, CELLULAR_CHECK_MS)
        }
    }

    /**
     * Set only by a sample with a chosen pair and cleared only by resetVpnPath.
     */
    private var viaSampled = false

    /** Подключён ли внешний выход: проводные или Bluetooth-наушники, USB-гарнитура. */
    internal var externalOutput: () -> Boolean = {
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            // A2DP counts as external too, so a media-only Bluetooth device also prevents the
            // automatic speaker.
            it.type in setOf(
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_USB_HEADSET)
        }
    }

    // Starts as an empty output list with no selected output.
    /**
     * Holds the list of outputs and the chosen one; the empty list paired with null means no
     * outputs and no choice, which is what undial restores.
     */
    /**
     * The list of outputs and the selected one. The selected one is null when no listed entry
     * matches the active route.
     */
    private val _outputs = MutableStateFlow<Pair<List<AudioOutput>, AudioOutput?>>(Pair(emptyList(), null))
    override val outputs: StateFlow<Pair<List<AudioOutput>, AudioOutput?>> = _outputs

    /**
     * Any device being added or removed rebuilds the published list.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            refreshOutputs()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            refreshOutputs()
        }
    }

    // Follows the Bluetooth SCO audio link state.
    private val scoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra defaults to the ERROR state, which is never treated as connected.
            val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
            // Only CONNECTED sets the flag and cancels the timeout. Other states leave
            // scoConnected as it is but still trigger a refresh.
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                scoConnected = true
                main.removeCallbacks(scoTimeout)
            }
            refreshOutputs()
        }
    }

    // Drops the SCO route if the headset never connected.
    // Bluetooth SCO не подтвердил подключение вовремя — возвращаем звук в трубку.
    private val scoTimeout = Runnable {
        // Example: setOutput picks Bluetooth and posts this runnable for 4000 ms. If the CONNECTED
        // broadcast arrives first, the runnable is removed. Otherwise btSco is still true with
        // scoConnected false, so the code falls back.
        if (btSco && !scoConnected) {
            scoFailed("нет подтверждения за 4 с"); refreshOutputs()
        }
    }
    private var encTrace = EncoderTrace()
    private val encoderLines = mutableListOf<String>()
    private val pairClock = PairConnClock()
    private val pairLines = mutableListOf<String>()

    // Giving up is allowed only when neither side has the call on hold.
    private val giveUpAllowed: Boolean
        get() = !held && !peerHeld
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
    private val localRenderer: SurfaceViewRenderer by localRendererLazy
    private val remoteRenderer: SurfaceViewRenderer by remoteRendererLazy
    internal val localFrameForTests: Boolean
        get() = localFrame
    internal val remoteFrameForTests: Boolean
        get() = remoteFrame
    internal val iceAddErrorLinesForTests: List<String>
        get() = iceAddErrors.lines()
    internal val remoteIceQueueForTests: RemoteIceQueue<IceCandidate>
        get() = pending
    val ownByVpn: Boolean
        get() = ownBy == OwnNodeBy.VPN
    internal val ownPathForTests: OwnPath
        get() = ownTrace.result()
    internal val connectionIdForTests: Int
        get() = pcId
    internal val softPendingForTests: Boolean
        get() = softPending != null
    internal val generationForTests: Int
        get() = generation
    internal val lostForTests: Boolean
        get() = lostAt != 0L
    private val app = ctx.applicationContext
    override val vpnStatus: StateFlow<VpnStatus> get() = vpnProbe.status
    internal val steerPrefForTests: PhysNet? get() = steerPref
    val diagCalleeNow: Boolean get() = diagTrace != null
    internal val cameraOpenForTests: Boolean get() = capturer != null
    internal val vpnAppliedForTests: VpnVideoLimit?
        get() = vpnApplied
    internal val mediaViaForTests: String
        get() = mediaVia
    internal val videoLadderProbingForTests: Boolean
        get() = videoLadder.probing
    internal val videoLadderProbeAfterForTests: Long
        get() = videoLadder.probeAfterMs
    internal val videoLadderStepForTests: VideoStep
        get() = videoLadder.step
    internal val videoLadderHoldingForTests: Boolean
        get() = videoLadder.holding
    private val TAG = "CALL"

    /*
     * Holds the WebRTC media side of a call. It lazily builds one PeerConnectionFactory with a shared
     * EGL context, an audio device module that reports microphone failures, and video codec factories.
     * It also lazily creates two renderers: one for the own preview and one for the remote video.
     * Mute, hold and peer hold are plain flags whose setters recompute the enabled state of the local
     * audio, remote audio and local video tracks, so the order of toggling never matters. State goes
     * out through StateFlows and Compose state, events go to the owner through replaceable callbacks,
     * and many internal ForTests members expose counters and queues.
     */

    internal fun vpnNow(): Boolean? = vpnVerdict.now(phoneVpn())

    private fun diagLine(l: String) {
        diagLines.add(l)
        CoreLog.line(l)
    }

    /**
     * Once pc exists the probe is not restarted, so the VPN probe only runs before media starts.
     */
    override fun prepare(callId: String, iceServers: List<JSONObject>) {
        if (pc != null) return
        vpnProbe.start(callId, iceServers)
    }

    override fun unprepare(callId: String) {
        // Both steps need pc to be null and the call id to match, so an unprepare for another call
        // leaves a running probe or pending dial alone.
        if (pc == null && vpnProbe.callIdNow == callId) {
            vpnProbe.stop()
        }
        if (pc == null && dialFor == callId) {
            undial(callId)
        }
    }

    override fun vpnVerdictNow(): Boolean? = vpnNow()

    /** Outgoing video call while ringing: camera on and audio routed before the peer answers. */
    override fun dialVideo(callId: String) {
        if (pc != null) {
            CoreLog.e(
                "CALL",
                "видео: вызов ${callId.take(8)} — медиа уже запущено, камера и громкая — как в разговоре"
            )
            return
        }
        // Dialling the same id again does nothing; a pending dial for another id is undone first,
        // so only one dial owns the camera and audio route.
        if (dialFor == callId) return
        dialFor?.let { undial(it) }
        dialFor = callId
        cameraOpensForTests = 0
        // Only when routeBySystem is null does this code set the audio mode and watch outputs;
        // undial checks the same field before undoing them.
        if (routeBySystem == null) {
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            watchOutputs(true)
        }
        videoSpeakerIfNeeded()
        CoreLog.i(
            "CALL",
            "видеозвонок ${callId.take(8)}: вызов — звук ${if (speakerOn) "в громкой" else "в наушниках"} с гудков (ADR-233)"
        )
        openCamera()
    }

    /** Ringing ended without a conversation: camera off, audio back to its state before the call. */
    private fun undial(callId: String) {
        // dialFor is cleared first so a later unprepare or dialVideo for this id no longer sees a
        // pending dial.
        dialFor = null
        closeCamera()
        _video.value = VideoInfo()
        if (routeBySystem == null) {
            watchOutputs(false)
            // From Android S on, clearing the communication device undoes the route; older
            // releases turn off SCO only if it was in use, then turn off the speakerphone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice()
            } else {
                if (btSco) {
                    @Suppress("DEPRECATION")
                    audio.isBluetoothScoOn = false
                    @Suppress("DEPRECATION")
                    audio.stopBluetoothSco()
                }
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = false
            }
            audio.mode = AudioManager.MODE_NORMAL
            commRequestForTests = "clear"
        }
        // These flags are reset whether or not routeBySystem was null, so the next dial starts
        // with no chosen output and the speaker off.
        btSco = false
        scoConnected = false
        chosenId = null
        _outputs.value = emptyList<AudioOutput>() to null
        routeBySystem = null
        speakerOn = false
        autoSpeaker = false
        CoreLog.i(
            "CALL",
            "видеозвонок ${callId.take(8)}: вызов кончился без разговора — камера выключена, звук как до звонка"
        )
    }

    /*
     * Runs the media side of one WebRTC call. start clears the per-call state and picks the audio
     * output. It then chooses between an own relay node, a stepped relay route and plain ICE, builds
     * the connection with a local audio track (plus video if asked), and makes the offer when this
     * side is the caller. Timers posted on the main-thread handler watch progress: a 30 s give-up, a 6
     * s connect check that calls connectionLost, and an 8 s own-relay timer. Serial counters let a new
     * call or a fallback make earlier timer callbacks do nothing. When the own node fails, the caller
     * replaces or reconfigures its connection, while the callee only reconfigures and waits for the
     * caller's offer.
     */

    override fun start(callId: String, isCaller: Boolean, iceServers: List<JSONObject>, video: Boolean) {
        // A second start while a connection exists is logged and ignored, so state from the
        // running call is not cleared under it.
        if (pc != null) {
            CoreLog.e("CALL", "медиа: уже запущено — повторный старт пропущен")
            return
        }
        statsCallId = callId
        statsNodes = CallStatsSample.turnNodes(iceServers)
        callStats = null
        statsLines.clear()
        vcodecLines.clear()
        vcodecLoggedAt = 0L
        encTrace = EncoderTrace()
        encoderLines.clear()
        // The previous call's listener is removed before anything else, so it cannot fire into the
        // new call.
        thermUnlisten?.invoke()
        thermUnlisten = null
        statsRemoteHosts = CallStatsSample.uniqueHostNodes(iceServers)
        lastSummaryForTests = null
        this.isCaller = isCaller
        servers = iceServers
        generation = 1
        maxStage = 2
        lostAt = 0L
        remoteIceCount = 0
        iceAddErrors = IceAddErrors()
        iceAddedForTests.clear()
        talkedThisCall = false
        softReset()
        fixLines.clear()
        pending.newConnection(generation)
        resetVpnPath()
        vpnApplied = null
        publishVpnLimit()
        vpnVideoLines.clear()
        videoLadderLines.clear()
        diagPath = null
        diagSwitchPending = false
        negotiatedGeneration = 0
        iceConnectedNow = false
        diagLines.clear()
        pairClock.reset()
        pairCandGen = 0
        pairLines.clear()
        diagTrace = if (!isCaller && CallRouteHint.ownDiag) DiagCalleeTrace(callId, video) else null
        recordingWatch?.let { audio.registerAudioRecordingCallback(it, main) }
        // watchTrail and the recording callback are set up before any routing decision is made.
        watchTrail(true)
        // A video call for the number already being dialled keeps the output chosen while dialling.
        val sameDial = dialFor == callId && video
        val dialing = dialFor
        // routeBySystem is saved before undial and put back after it, so whatever undial does to
        // it does not decide this call's routing.
        if (dialing != null && !sameDial) {
            val systemRoute = routeBySystem
            undial(dialing)
            routeBySystem = systemRoute
        }
        dialFor = null
        // Only when no system router is set does this code take the audio: communication mode,
        // output, a cellular check after 500 ms and output watching.
        if (routeBySystem == null) {
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            if (sameDial) {
                reapplyOwnOutput()
            } else {
                applySpeakerOwn(speaker)
            }
            heldByCellular = false
            main.postDelayed(cellularWatch, CELLULAR_CHECK_MS)
            watchOutputs(true)
        }
        routeLines.clear()
        // Raising routeSerial here and ownSerial below makes callbacks left from the previous call
        // stale.
        routeSerial++
        setConfigurationCalls = 0
        newConnectionsForTests = 0
        restartAdvancesForTests = 0
        routeViaRestart = false
        ownSerial++
        ownConnected = false
        ownFallbacksForTests = 0
        ownTrace.reset()
        val ownDiag = CallRouteHint.ownDiag
        // The relay-only check mode turns the own relay off and logs it as debug.
        if (CallRouteHint.ownRelay != null && relayOnlyForCheck) {
            routeLog("own_relay_off reason=debug")
            ownTrace.off("debug")
        }
        val ownRelay = CallRouteHint.ownRelay?.takeIf { !relayOnlyForCheck }
        if (ownRelay != null && ownDiag) {
            routeLog("own_relay_off reason=diag")
            ownTrace.off("diag")
        }
        // The own relay is used only outside the diagnostic mode.
        val ownWanted = if (ownRelay != null && !ownDiag) ownRelay else null
        vpnProbe.start(callId, servers)
        vpnSteer.begin(callId)
        steerPref = vpnSteer.atCreate(vpnProbe.last, vpnProbe.runningId)
        // VPN state is read only when an own relay is wanted; otherwise it stays null and is not
        // passed anywhere.
        val vpnOn = if (ownWanted != null) vpnNow() else null
        // The pair's first value is the chosen node and its second is how it was chosen; with no
        // choice, ownBy falls back to COUNTRY.
        val choice = if (ownWanted != null) {
            RoutePlan.ownNodeChoice(servers, ownWanted, CallRouteHint.ownVpnNode, vpnOn, steerPref != null)
        } else {
            null
        }
        ownRelayNode = choice?.first
        ownBy = choice?.second ?: OwnNodeBy.COUNTRY
        if (ownWanted != null) {
            val node = ownRelayNode
            if (node != null) {
                ownTrace.begin(node, ownByVpn, pending.items.map { it.sdp })
            } else {
                ownTrace.noNode(ownWanted, ownByVpn)
            }
        }
        // Logs when a VPN node was requested and VPN is on, but the choice still landed on the
        // country node.
        if (ownWanted != null && vpnOn == true && CallRouteHint.ownVpnNode != null && ownBy == OwnNodeBy.COUNTRY) {
            routeLog("узел VPN ${CallRouteHint.ownVpnNode} не выдан в ice_servers — узел страны", true)
        }
        if (ownWanted != null && ownRelayNode == null) {
            routeLog("own_relay_failed reason=no_node")
        }
        // Tests ownRelay rather than ownWanted: an own relay configured while diag mode is on
        // disables both the own node and the stepped route.
        val relayNode = if (ownRelay != null) {
            null
        } else {
            RoutePlan.relayNode(CallRouteHint.current, CallRouteHint.relayNode)
        }
        val routed = ownRelay == null &&
            RoutePlan.applies(CallRouteHint.current, isCaller, video, relayOnlyForCheck, relayNode)
        routeRelayNode = if (routed) relayNode else null
        routeStep = if (routed) RoutePlan.first(servers, routeRelayNode) else null
        // Only logs that step A has no servers for this node; routeStep already holds whatever
        // RoutePlan.first returned.
        if (routeRelayNode != null && RoutePlan.stepServers(RouteStep.A, servers, routeRelayNode).isEmpty()) {
            routeLog("relay_node=$routeRelayNode нет в ice_servers — шаг A пуст, сразу шаг ${routeStep?.code}", true)
        }
        if (routeStep == RouteStep.C) {
            maxStage = 4
        }
        val observer = PcObserver()
        val connection = factory.createPeerConnection(makeConfig(), observer)
        // If the connection cannot be created, routeStep is cleared and onGiveUp(false) runs
        // before any timer or track exists.
        if (connection == null) {
            CoreLog.e("CALL", "медиа: соединение WebRTC не создано — завершаю")
            routeStep = null
            onGiveUp(false)
            return
        }
        pc = connection
        pcId = observer.id
        audioSource = factory.createAudioSource(MediaConstraints())
        val track = factory.createAudioTrack("audio0", audioSource)
        // The track starts silent if the call is muted or held.
        track.setEnabled(!muted && !held)
        pc?.addTrack(track, listOf("stream0"))
        this.track = track
        if (video) {
            // For a video call that continues the same dial, the speaker switch is skipped so the
            // dialling output is kept.
            if (!sameDial) {
                videoSpeakerIfNeeded()
            }
            startVideo()
        }
        prioritizeAudio()
        _state.value = MediaState.CONNECTING
        // The 30 s give-up is always posted; the 6 s check is added only on the plain path, since
        // the own node arms its own 8 s timer.
        main.postDelayed(connectGiveUpRunnable, CallTuning.CONNECT_GIVE_UP_MS)
        if (routeStep == null && ownRelayNode == null) {
            postConnectTimer()
        }
        CoreLog.i(
            "CALL",
            "медиа: старт (${if (isCaller) "звонящий" else "вызываемый"}), серверов ICE ${servers.size}"
        )
        ownStarted()
        routeStepStarted(RouteReason.START)
        // Only the caller creates the offer; the callee waits for the remote one.
        if (isCaller) {
            makeOffer()
        }
    }

    /**
     * No serial is captured: when it fires after 6 s, it acts whenever a connection exists and the
     * state is still CONNECTING.
     */
    private fun postConnectTimer() {
        main.postDelayed({
            if (pc != null && _state.value == MediaState.CONNECTING) {
                CoreLog.i("CALL", "медиа: нет соединения за 6 с — расширяю узлы")
                connectionLost()
            }
        }, CallTuning.CONNECT_TIMEOUT_MS)
    }

    /**
     * With no own node it returns without a timer; otherwise it records the start time, logs the
     * role and how the node was chosen, and arms the timeout.
     */
    private fun ownStarted() {
        val node = ownRelayNode ?: return
        ownStartMs = SystemClock.elapsedRealtime()
        routeLog("own_relay node=$node role=${if (isCaller) "caller" else "callee"}${ownBy.logField}")
        ownTimer("timeout")
    }

    /** Gives up the own relay if it has not connected (or not come back) by the time the timer fires. */
    private fun ownTimer(reason: String) {
        // Example: if ownTimer sets ownSerial to 5 and ownFailed raises it to 6 within 8 s, the
        // callback sees 5 ≠ 6 and does nothing.
        val serial = ++ownSerial
        main.postDelayed({
            if (serial == ownSerial && pc != null && ownRelayNode != null) {
                // "timeout" gives up only if the node never connected; "lost" gives up only if the
                // connection has not come back (lostAt still nonzero).
                if (reason == "timeout" && !ownConnected) {
                    ownFailed("timeout")
                } else if (reason == "lost" && lostAt != 0L) {
                    ownFailed("lost")
                }
            }
        }, 8000L)
    }

    /**
     * Arms the lost timer only after the own node has connected once; before that the timeout
     * timer covers it.
     */
    private fun ownLost() {
        if (ownRelayNode != null && ownConnected) {
            ownTimer("lost")
        }
    }

    /**
     * Clearing ownRelayNode first makes repeat calls return at once, and raising ownSerial makes
     * any pending own timer stale; offLine only changes the log prefix and trace entry.
     */
    private fun ownFailed(reason: String, offLine: Boolean = false) {
        if (ownRelayNode == null) return
        val pc = pc ?: return
        ownRelayNode = null
        ownSerial++
        ownFallbacksForTests++
        routeLog((if (offLine) "own_relay_off reason=" else "own_relay_failed reason=") + reason)
        if (offLine) {
            ownTrace.offMidway(reason)
        } else {
            ownTrace.failed(reason)
        }
        routeStopped()
        // The caller first tries a fresh connection; if that is refused it reconfigures the
        // existing one and goes through connectionLost instead.
        if (isCaller) {
            if (replaceConnection("лестница после своего узла", true)) {
                CoreLog.i(
                    "CALL",
                    "путь звонка: свой узел снят ($reason) — все пути, новое соединение, поколение $generation"
                )
                postConnectTimer()
                return
            }
            if (!applyConfig(pc)) {
                CoreLog.e("CALL", "медиа: обычная настройка не применена (setConfiguration) после своего узла")
            }
            connectionLost()
            return
        }
        // The callee only reconfigures; as its log says, the new paths take effect with the
        // caller's next offer, and the 6 s check then runs.
        if (!applyConfig(pc)) {
            CoreLog.e(
                "CALL",
                "медиа: обычная настройка не применена (setConfiguration) после своего узла — остаюсь на прежней"
            )
        } else {
            CoreLog.i("CALL", "путь звонка: свой узел снят ($reason) — все пути (вступят с offer звонящего)")
        }
        postConnectTimer()
    }

    /**
     * Drops the own node without logging, trace or fallback; raising the serial disarms its timer.
     */
    private fun ownStopped() {
        ownRelayNode = null
        ownSerial++
        ownConnected = false
    }

    /**
     * Calls back "?" when there is no connection; otherwise it reads networkType from the selected
     * pair's first map and posts the mark to the main looper.
     */
    fun choseVia(cb: (String) -> Unit) {
        val pc = pc
        if (pc == null) {
            cb("?")
            return
        }
        pc.getStats { report ->
            val networkType = selectedPair(report)?.first?.get("networkType") as? String
            main.post { cb(PathMarks.via(networkType)) }
        }
    }

    /*
     * Manages one WebRTC peer connection for a call: it builds local offers and answers, orders video
     * codecs with H264 first when that is chosen, and sets sender encoding limits so audio gets
     * priority over video. An offer or answer is created on a library thread, then posted to the main
     * looper, where it is set as the local description and handed to onLocalSdp with the current
     * generation. Video senders take either a VPN limit or a step from the degradation ladder, never
     * both. Each video sender's settings are read back to check that the sender actually accepted
     * them.
     */
    /*
     * Every callback from the library is posted to main before it touches pc, generation or
     * onLocalSdp, so all state is read and changed on the main looper.
     */

    /**
     * Does nothing when there is no connection or the chosen preference does not put H264 first;
     * the codec list comes from the factory's receiver capabilities.
     */
    private fun preferH264() {
        val connection = pc ?: return
        val choice = codecChoiceForTests ?: VideoCodecPref.system
        if (!choice.h264First) return
        val caps = factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs!!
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

            override fun onCreateFailure(e: String?) {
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

            override fun onCreateFailure(e: String?) {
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
            val scaleDownBy = if (limit != null) VpnVideoRule.SCALE_DOWN_BY else step?.scaleDownBy
            val maxFramerate = limit?.maxFps ?: step?.maxFps

            for (enc in params.encodings) {
                if (isAudio) {
                    enc.networkPriority = 3
                    enc.bitratePriority = 4.0
                } else {
                    enc.networkPriority = 1
                    enc.bitratePriority = 1.0
                    // Without a VPN limit, video encodings are capped at 1 500 000 bps.
                    enc.maxBitrateBps = limit?.maxBps ?: CallTuning.VIDEO_MAX_BITRATE_BPS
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

    /*
     * Keeps the outgoing video sender's RTP encoding parameters in line with two policies: a VPN cap
     * (bitrate, framerate and halved resolution) and a bandwidth-driven ladder of resolution and
     * framerate steps. The configured limit, connection verdicts and path samples all lead into
     * vpnVideoRecheck. It asks VpnVideoRule for the wanted cap, writes it to every encoding, reads the
     * parameters back and records in vpnApplied the cap that actually landed. The ladder moves through
     * videoRampRead only while no cap is in force, and it restarts from the last bandwidth reading
     * when the cap is lifted. Log lines are kept in two lists as well as sent to CoreLog.
     */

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
                e.scaleResolutionDownBy == VpnVideoRule.SCALE_DOWN_BY)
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
                limit?.maxBps ?: CallTuning.VIDEO_MAX_BITRATE_BPS
            e.maxFramerate =
                limit?.maxFps ?: rung?.maxFps
            e.scaleResolutionDownBy =
                limit?.let { VpnVideoRule.SCALE_DOWN_BY } ?: rung?.scaleDownBy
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

    private fun videoRampRead(
        availBps: Double?,
        conn: Int,
        nowMs: Long?,
        rttMs: Double?,
        outLossPct: Double?
    ) {
        // The ladder moves only with ramp enabled, video on, a matching connection and no VPN cap.
        if (!rampEnabled() ||
            !_video.value.isVideo ||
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

    /*
     * Drives the media side of a call over one PeerConnection. Remote descriptions and ICE candidates
     * carry a generation number: a newer generation replaces the current one, and older material is
     * dropped. remoteSdp is the hub. Its success callback runs on the main looper and first checks
     * that the connection has not been replaced. It then drains the buffered remote candidates and,
     * after an answer, releases held own candidates. After an offer it may start the camera and then
     * answers. The camera is built as capturer, source, helper and track, and closeCamera tears these
     * down in reverse.
     */
    /*
     * Because onLocalIce is a var it can be replaced after construction; held candidates go out
     * through whatever value it has when the answer is applied.
     */

    override fun remoteSdp(type: String, sdp: String, generation: Int) {
        val p = pc ?: run {
            CoreLog.i("CALL", "медиа: SDP до старта — пропуск")
            return
        }
        // Example: with generation 2, an SDP of generation 1 is skipped, and one of generation 3
        // raises the field to 3 and prunes the queue before applying.
        if (generation < this.generation) {
            CoreLog.i("CALL", "медиа: SDP старого поколения $generation — пропуск")
            return
        }
        if (generation > this.generation) {
            this.generation = generation
            pending.prune(generation)
            CoreLog.i("CALL", "медиа: перезапуск соединения, поколение $generation")
        }
        // Повторный offer, а свой путь так и не соединился — считаем его неудачным.
        if (!isCaller && type == "offer" && generation > 1) {
            if (ownRelayNode != null && !ownConnected) {
                ownFailed("timeout")
            }
        }
        val desc = SessionDescription(
            if (type == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER, sdp,
        )
        p.setRemoteDescription(object : Sdp() {
            override fun onSetSuccess() {
                main.post {
                    // The connection may have been replaced while the description was being set,
                    // and state must not be changed on behalf of the old one.
                    if (p !== pc) {
                        CoreLog.i("CALL", "медиа: SDP собеседника принято прежним соединением (путь сменён) — пропуск")
                        return@post
                    }
                    CoreLog.i("CALL", "медиа: SDP собеседника ($type, поколение ${this@WebRtcMedia.generation}) принято, кандидатов в буфере ${pending.size}")
                    if (type == "answer") negotiatedGeneration = this@WebRtcMedia.generation
                    if (type == "offer" && diagTrace != null) {
                        diagRestartRecoveryClock()
                    }
                    // Buffered candidates are pulled only now, because the connection has a remote
                    // description to attach them to.
                    for (c in pending.applied(generation)) addRemoteIce(p, c, generation, fromQueue = true)
                    if (type == "answer" && holdLocalIce) {
                        holdLocalIce = false
                        if (heldIce.isNotEmpty()) {
                            CoreLog.i("CALL", "медиа: новое соединение — отправляю кандидатов после ответа: ${heldIce.size}")
                        }
                        // This generation is the one recorded with each candidate and shadows the
                        // field.
                        for ((c, generation) in heldIce) {
                            onLocalIce(c.sdp, c.sdpMid, c.sdpMLineIndex, generation)
                        }
                        heldIce.clear()
                    }
                    // Ищем именно «m=video» — строку медиа-секции.
                    if (type == "offer" && sdp.contains("m=video") && videoTrack == null && pc != null) {
                        // Собеседник включил видео — включаем своё вслед.
                        startVideo()
                        prioritizeAudio()
                        videoSpeakerIfNeeded()
                        CoreLog.i("CALL", "видео: собеседник включил — включаю свою камеру")
                    }
                    // The answer comes last, so a video track added just above is already on the
                    // connection when it is built.
                    if (type == "offer") makeAnswer()
                }
            }
            override fun onSetFailure(e: String?) {
                main.post { CoreLog.e("CALL", "медиа: SDP собеседника не принято: $e") }
            }
        }, desc)
    }

    override fun remoteIce(candidate: String, sdpMid: String, index: Int, generation: Int) {
        // Stale candidates are discarded before they are counted or traced.
        if (generation < this.generation) return
        val c = IceCandidate(sdpMid, index, candidate)
        remoteIceCount += 1
        ownTrace.remoteCandidate(candidate)
        // Logs on the 1st, 5th, 10th… candidate. For "… typ relay raddr …" the type is "relay";
        // without " typ " it is "?".
        if (remoteIceCount == 1 || remoteIceCount % 5 == 0) {
            CoreLog.i("CALL", "медиа: кандидатов собеседника получено $remoteIceCount (тип последнего: ${c.sdp.substringAfter(" typ ", "?").substringBefore(" ")})")
        }
        // Кандидата добавляем сразу, откладываем до описания или отбрасываем.
        val anchor = pc
        // The connection is read before the queue decides, so an ADD with no connection is logged
        // instead of added.
        when (pending.offer(c, generation, this.generation)) {
            RemoteIceQueue.Decision.ADD -> anchor?.let { addRemoteIce(it, c, generation, fromQueue = false) }
                ?: CoreLog.e("CALL", "медиа: кандидат поколения $generation без соединения при применённом описании — не добавлен")
            // Nothing to do here; pending.applied hands such candidates out after the next
            // accepted description.
            RemoteIceQueue.Decision.HOLD -> Unit
            RemoteIceQueue.Decision.DROP -> Unit
        }
    }

    private fun addRemoteIce(
        p: PeerConnection,
        c: IceCandidate,
        generation: Int,
        fromQueue: Boolean,
    ) {
        val type = RemoteIceQueue.type(c.sdp)
        // Captured so a failure reported later goes to the instance current at add time.
        val errors = iceAddErrors
        // Every attempt is recorded, including ones that later fail.
        iceAddedForTests += c.sdp
        p.addIceCandidate(c, AddRemoteIceObserver(errors, generation, type, fromQueue))
    }

    /** Своё видео: открываем камеру и добавляем дорожку. */
    private fun startVideo() {
        val p = pc ?: return
        // An existing track is reused. Otherwise the camera is opened, and if that yields no
        // track, nothing is added.
        val track = videoTrack ?: run {
            openCamera()
            videoTrack ?: return
        }
        p.addTrack(track, listOf("stream0"))
    }

    private fun openCamera() {
        // Without permission no capturer is made and the call goes on with audio.
        if (!cameraGranted()) {
            CoreLog.e("CALL", "видео: нет разрешения на камеру — собеседник видит тёмный экран, разговор идёт")
            _video.value = _video.value.copy(true, false)
            return
        }
        val enumerator = Camera2Enumerator(ctx)
        // The first front camera is preferred, then any camera; with none the call goes on without
        // video.
        val front = enumerator.deviceNames.firstOrNull(enumerator::isFrontFacing)
            ?: enumerator.deviceNames.firstOrNull() ?: run {
            CoreLog.e("CALL", "видео: камера не найдена — без камеры")
            _video.value = _video.value.copy(true, false); return
        }
        val cap = SmCamera2Capturer(ctx, front, cameraEvents)
        val isFront = enumerator.isFrontFacing(front)
        // The source must exist before the capturer is initialized with its observer, and capture
        // starts only after initialize.
        val source = factory.createVideoSource(false).also { videoSource = it }
        surfaceHelper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)
        cap.initialize(surfaceHelper, ctx, source.capturerObserver)
        cap.startCapture(1280, 720, 30)
        capturer = cap
        cameraOpensForTests += 1
        // The track feeds both the local renderer and a first-frame watch.
        videoTrack = factory.createVideoTrack("video0", source).also {
            it.addSink(localRenderer)
            watchLocal(it)
        }
        localRenderer.setMirror(isFront)
        _video.value = VideoInfo(true, true, isFront)
        CoreLog.i("CALL", "видео: " + "камера " + (if (isFront) "передняя" else "задняя") + ", 1280×720, 30 к/с")
    }

    private fun closeCamera() {
        // stopCapture may throw InterruptedException; it is caught so the disposals below still
        // run.
        try {
            capturer?.stopCapture()
        } catch (e: InterruptedException) {
            CoreLog.e("CALL", "камера не остановлена: ${e.message}")
        }
        capturer?.dispose(); capturer = null
        // This must run before videoTrack is nulled, because the watch sink is removed through
        // videoTrack.
        unwatchLocal()
        videoTrack?.let { it.removeSink(localRenderer); it.dispose() }; videoTrack = null
        videoSource?.dispose(); videoSource = null
        surfaceHelper?.dispose(); surfaceHelper = null
        clearWindows(local = true, remote = false)
    }

    /** Следит за первым кадром своей камеры. */
    private fun watchLocal(t: org.webrtc.VideoTrack) {
        // Any previous watch sink is detached so only one watch reports.
        localWatch?.let { old -> videoTrack?.removeSink(old) }
        // The callback compares with localWatch, so a replaced watch does nothing, and localFrame
        // is set only once per watch.
        val watch = FrameWatch(main) { w ->
            if (w === localWatch && !localFrame) {
                localFrame = true
                CoreLog.i("CALL", "видео: первый кадр своей камеры — своё окно есть")
            }
        }
        t.addSink(watch)
        localWatch = watch
    }

    private fun unwatchLocal() {
        localWatch?.let { old -> videoTrack?.removeSink(old) }
        localWatch = null
        // Reset so the next camera start logs its first frame again.
        localFrame = false
    }

    /** Очищает уже созданные окна видео. */
    private fun clearWindows(local: Boolean, remote: Boolean) {
        // isInitialized keeps a renderer from being created just to be cleared.
        if (local && localRendererLazy.isInitialized()) {
            localRenderer.clearImage()
            clearsForTests += 1
        }
        if (remote && remoteRendererLazy.isInitialized()) {
            remoteRenderer.clearImage()
            clearsForTests += 1
        }
    }

    /*
     * Runs the video side of a WebRTC call. It switches between voice and video, starts and stops the
     * camera capturer together with the local video track, and publishes the result in a VideoInfo
     * state flow. Sinks on the remote track report the first frame and shape changes back through the
     * main-looper handler; each change relayouts the remote renderer and adds to a 50-line shape log.
     * Audio device and mode listeners are registered and removed as a pair through watchTrail, and
     * their callbacks run on the same handler.
     */

    /**
     * Old sinks are removed from remoteVideo before new ones are added to t. Each callback
     * compares itself with the current field, so an event queued by a replaced watcher is ignored.
     */
    private fun watchRemote(t: VideoTrack) {
        remoteShapeWatch?.let { remoteVideo?.removeSink(it) }
        remoteShapeWatch = ShapeWatch(main) { w, shape ->
            if (w === remoteShapeWatch) remoteShapeChanged(shape)
        }.also { t.addSink(it) }
        remoteWatch?.let { remoteVideo?.removeSink(it) }
        remoteWatch = FrameWatch(main) { w ->
            if (w === remoteWatch && !remoteFrame) {
                remoteFrame = true
                CoreLog.i(TAG, "видео: первый кадр собеседника — его окно есть")
            }
        }.also { t.addSink(it) }
    }

    private fun unwatchRemote(endOfCall: Boolean) {
        remoteWatch?.let { remoteVideo?.removeSink(it) }
        remoteWatch = null
        remoteShapeWatch?.let { remoteVideo?.removeSink(it) }
        remoteShapeWatch = null
        // Without endOfCall the first-frame flag and last shape survive, so watching again in the
        // same call neither logs a first frame again nor loses the old shape to compare with.
        if (endOfCall) {
            remoteFrame = false
            remoteShape = null
        }
    }

    internal fun getVideoShapeLines(): List<String> = videoShapeLines

    private fun shapeLine(text: String) {
        val line = CoreLog.format("VIDEO", text)
        videoShapeLines += line
        // Trims from the front so the log keeps at most 50 lines; adding the 51st removes the
        // oldest.
        if (videoShapeLines.size > 50) videoShapeLines.removeAt(0)
        CoreLog.line(line)
    }

    internal fun remoteShapeChanged(s: VideoShape) {
        val old = remoteShape
        remoteShape = s
        // Logs the renderer size as width×height only if the renderer already exists; otherwise
        // the box is logged as absent rather than creating it.
        val box = if (remoteRendererLazy.isInitialized())
            "${remoteRenderer.width}×${remoteRenderer.height}" else "нет"
        shapeLine(VideoShape.line(s, old, box))
        relayoutRemote()
    }

    private fun remoteViewSized(ow: Int, oh: Int, w: Int, h: Int) {
        shapeLine("вид собеседника: рамка ${ow}×${oh} → ${w}×${h}")
    }

    private fun relayoutRemote() {
        if (remoteRendererLazy.isInitialized()) {
            remoteRenderer.requestLayout()
            (remoteRenderer.parent as? View)?.requestLayout()
        }
    }

    /**
     * Does nothing in voice mode. It relayouts now and again after 450 ms; removing the pending
     * runnable first means three calls within 450 ms leave one delayed relayout, after the last
     * call.
     */
    override fun relayoutVideo(why: String) {
        if (!_video.value.isVideo) return
        relayoutRemote()
        shapeLine("раскладка вида собеседника обновлена принудительно ($why)")
        main.removeCallbacks(relayoutLater)
        main.postDelayed(relayoutLater, 450)
    }

    /** Следит за аудиоустройствами и сменой режима звука (режим — с API 31). */
    private fun watchTrail(on: Boolean) {
        // trailModeListener doubles as the registered flag, which is why devices below API 31
        // store Unit instead of a listener: registration and removal each happen only once per
        // on/off switch.
        if (on && trailModeListener == null) {
            trailDevicesPrimed = false

            audio.registerAudioDeviceCallback(trailDevices, main)
            trailMode = audio.mode

            trailModeListener = if (Build.VERSION.SDK_INT >= 31) {
                val l = AudioManager.OnModeChangedListener { mode ->
                    main.post {
                        // A mode is reported only when it differs from the last known one;
                        // trailMode then records it.
                        if (trailMode == null || mode != trailMode) {
                            CallAudioTrail.mode(trailMode, mode)
                            trailMode = mode
                        }
                    }
                }
                // The executor posts to the main handler, so the listener is invoked there.
                audio.addOnModeChangedListener({ run -> main.post(run) }, l)
                l
            } else Unit
        } else if (!on && trailModeListener != null) {
            audio.unregisterAudioDeviceCallback(trailDevices)
            if (Build.VERSION.SDK_INT >= 31) {
                (trailModeListener as? AudioManager.OnModeChangedListener)
                    ?.let { audio.removeOnModeChangedListener(it) }
            }
            trailModeListener = null
            trailMode = null
        }
    }

    private fun cameraLost(why: String) {
        val st = _video.value
        // Losing the camera while video is off or the camera is already off changes no state.
        if (!st.isVideo || !st.cameraOn) {
            CoreLog.i(TAG, "видео: камера остановлена ($why) — она и так выключена")
            return
        }
        // paused marks that the system, not the user, stopped the camera, so resumeCamera can
        // restart it later.
        _video.value = st.copy(cameraOn = false, paused = true)
        CoreLog.e(TAG, "видео: камеру остановила система ($why) — собеседнику " +
            "«приостановлена»; снова — когда приложение будет на экране")
    }

    override fun resumeCamera() {
        val st = _video.value
        // Only a system pause is undone; a camera the user turned off stays off.
        if (!st.paused) return
        val cap = capturer
        if (cap == null) {
            CoreLog.e(TAG, "видео: камера приостановлена, но захвата нет — снова не запускаю")
            return
        }
        // If video was turned off meanwhile, only the pause mark is cleared and the camera stays
        // stopped.
        if (!st.isVideo) {
            _video.value = st.copy(paused = false)   // режим видео уже снят
            return
        }
        cap.startCapture(1280, 720, 30)
        _video.value = st.copy(cameraOn = true, paused = false)
        CoreLog.i(TAG, "видео: камера снова идёт (была приостановлена системой)")
    }

    override fun upgradeToVideo() {
        // An existing video track means video already ran in this call, so only the camera is
        // restarted. Otherwise only the caller creates the track and sends a new offer, while the
        // callee waits for the caller's offer.
        val conn = pc ?: return
        if (videoTrack != null) {
            cameraBack()
        } else if (isCaller) {
            // If the route plan says the current relay node drops video, that route is abandoned
            // before video starts.
            if (RoutePlan.dropsOnVideo(routeRelayNode)) routeAbandon("video")
            startVideo()
            prioritizeAudio()
            generation++
            makeOffer()
            CoreLog.i(TAG, "видео: включаю, новое предложение (поколение $generation)")
        } else {
            CoreLog.i(TAG, "видео: согласие есть, жду предложение звонящего")
            return
        }
        // Speaker handling runs only if pc still refers to the connection captured at the start.
        if (conn === pc) videoSpeakerIfNeeded()
    }

    private fun cameraBack() {
        val cap = capturer
        // With a track but no capturer, the state switches to video with the camera off instead of
        // stopping.
        if (cap == null) {
            CoreLog.e(TAG, "видео: дорожка есть, захвата камеры нет — снова видео без своей камеры")
            _video.update { it.copy(isVideo = true, cameraOn = false) }
            return
        }
        videoTrack?.setEnabled(true)
        cap.startCapture(1280, 720, 30)
        _video.update { it.copy(isVideo = true, cameraOn = true, paused = false) }
        CoreLog.i(TAG, "видео: снова включаю — камера включена")
    }

    override fun downgradeToAudio() {
        if (!_video.value.isVideo) return
        videoTrack?.setEnabled(false)
        // An InterruptedException from stopCapture is only logged; the state still switches to
        // voice.
        try { capturer?.stopCapture() } catch (e: InterruptedException) {
            CoreLog.e(TAG, "видео: камера не остановлена: ${e.message}")
        }
        _video.update { it.copy(isVideo = false, cameraOn = false, paused = false) }
        if (autoSpeaker) speaker = false
        CoreLog.i(TAG, "видео выключено — разговор голосом")
    }

//  вкл. выкл. камеру; дорожка и захват меняются вместе
    override fun setCamera(on: Boolean) {
        val st = _video.value
        // Camera toggling is ignored outside video mode or without a capturer.
        if (!st.isVideo || capturer == null) {
            CoreLog.i(TAG, "камера: видео не идёт — без изменений")
            return
        }
        videoTrack?.setEnabled(on)
        val cap = capturer
        if (on) cap?.startCapture(1280, 720, 30)
        else try {
            cap?.stopCapture()
        } catch (e: InterruptedException) {
            CoreLog.e(TAG, "камера не остановлена: ${e.message}")
        }
        // Clearing paused lets a manual toggle override a system pause, so resumeCamera will not
        // restart the camera afterwards.
        _video.update { it.copy(cameraOn = on, paused = false) }
        CoreLog.i(TAG, if (on) "камера включена" else "камера выключена — разговор только голосом")
    }

    /*
     * Manages a call's audio route and camera. It publishes two StateFlows: the selectable audio
     * outputs with the current one, and the video state. While watching is on, device callbacks, the
     * API 31+ communication-device listener or the older SCO broadcast receiver all lead into
     * refreshOutputs, which rebuilds the pair and publishes it only when it changes. setOutput and
     * applySpeakerOwn change the route with setCommunicationDevice on API 31+, or with the
     * speakerphone and Bluetooth SCO flags on older versions, and then refresh. When routeBySystem is
     * non-null, refreshing and selecting are skipped.
     */

    override fun switchCamera() {
        // A null capturer, or one that is not a camera capturer, only logs and leaves the video
        // state untouched.
        val cam = capturer as? CameraVideoCapturer ?: run {
            CoreLog.i("CALL", "смена камеры: камера не идёт"); return
        }
        cam.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(front: Boolean) {
                // The result is posted to main, so the renderer mirror and the flow update run on
                // the main looper.
                main.post {
                    localRenderer.setMirror(front)
                    _video.value = _video.value.copy(front = front)
                    CoreLog.i("CALL", "камера: " + if (front) "передняя" else "задняя")
                }
            }
            override fun onCameraSwitchError(e: String) {
                main.post { CoreLog.e("CALL", "смена камеры не удалась: " + e) }
            }
        })
    }

    /** Если внешнего выхода нет и громкая выключена — включаем громкую и помечаем её как автоматическую. */
    private fun videoSpeakerIfNeeded() {
        // Example: the speaker is off and a wired headset is plugged in, so nothing changes.
        // Without a headset the speaker turns on and autoSpeaker marks it as automatic.
        if (!speaker && !externalOutput()) {
            speaker = true
            autoSpeaker = true
        }
    }

    internal fun audioModeForTests(): Int = audio.mode

    internal fun communicationDeviceTypeForTests(): Int? =
        if (Build.VERSION.SDK_INT >= 31) audio.communicationDevice?.type else null

    internal fun earpieceForTests(): Boolean =
        Build.VERSION.SDK_INT >= 31 &&
            audio.availableCommunicationDevices.any {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }

    private fun scoFailed(why: String) {
        CoreLog.e("CALL",
            "звук: Bluetooth не подключился (" + why + ") — звук в трубке")
        btSco = false
        audio.isBluetoothScoOn = false
        audio.stopBluetoothSco()
        // Clearing the choice stops reapplyOwnOutput from retrying Bluetooth.
        chosenId = null
    }

    private fun watchOutputs(on: Boolean) {
        if (on == watching) return
        watching = on
        val am = audio
        if (on) {
            am.registerAudioDeviceCallback(deviceCallback, main)
            if (Build.VERSION.SDK_INT >= 31) {
                val listener = AudioManager.OnCommunicationDeviceChangedListener { refreshOutputs() }
                am.addOnCommunicationDeviceChangedListener(
                    Executor { r -> main.post(r) }, listener)
                commListener = listener
            } else {
                @Suppress("DEPRECATION")
                ctx.registerReceiver(scoReceiver,
                    IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
            }
            // Takes an initial snapshot so the list is correct before any device event arrives.
            refreshOutputs()
        } else {
            am.unregisterAudioDeviceCallback(deviceCallback)
            if (Build.VERSION.SDK_INT >= 31) {
                (commListener as? AudioManager.OnCommunicationDeviceChangedListener)
                    ?.let { am.removeOnCommunicationDeviceChangedListener(it) }
            } else {
                @Suppress("DEPRECATION") ctx.unregisterReceiver(scoReceiver)
            }
            commListener = null
            // Cancels any pending SCO timeout so it cannot fire after watching stops.
            main.removeCallbacks(scoTimeout)
        }
    }

    private fun refreshOutputs() {
        // Под Telecom выходы придут от системы, а не от нас.
        if (routeBySystem != null) return
        val (list, selected) = if (Build.VERSION.SDK_INT >= 31) {
            val list = AudioOutputs.fromDevices(audio.availableCommunicationDevices
                .map { Triple(it.type, it.id, it.productName?.toString()) })
            val active = audio.communicationDevice
            // Matches the exact "dev:" id first, then the first entry of the same kind. Example:
            // active device 7 is not listed but is Bluetooth, so the first Bluetooth entry is
            // chosen. With no active device the result is null.
            val current = active?.let { cur ->
                list.firstOrNull { it.id == "dev:" + cur.id }
                    ?: AudioOutputs.kindOfDevice(cur.type)?.let { kind -> list.firstOrNull { it.kind == kind } }
            }
            list to current
        } else {
            @Suppress("DEPRECATION")
            val list = AudioOutputs.fromDevices(
                audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .map { Triple(it.type, it.id, it.productName?.toString()) })
            @Suppress("DEPRECATION") val speakerOn = audio.isSpeakerphoneOn
            // The legacy selection comes from the speakerphone flag and from SCO being both
            // requested and confirmed.
            list to AudioOutputs.legacyCurrent(list, speakerOn, btSco && scoConnected)
        }
        // Pair equality compares the list and the selected entry, so unchanged snapshots do not
        // re-emit.
        if (_outputs.value != (list to selected)) {
            _outputs.value = list to selected
        }
    }

    private fun applySpeakerOwn(on: Boolean) {
        chosenId = null        // тумблер перебивает выбор списка
        commRequestForTests = if (on) "speaker" else "clear"
        if (Build.VERSION.SDK_INT >= 31) {
            if (on) {
                // If no built-in speaker is found, or the system refuses it, this is only logged
                // and the route stays as it was.
                val dev = audio.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (dev != null) {
                    val ok = audio.setCommunicationDevice(dev)
                    if (!ok) CoreLog.e("CALL", "звук: громкая не включена системой")
                } else CoreLog.e("CALL", "звук: громкой нет среди устройств связи")
            } else {
                // Turning off clears the explicit device and hands routing back to the system
                // default.
                audio.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION") run {
                // SCO is stopped before switching the speakerphone on, so both routes are never
                // requested together.
                if (on && btSco) {
                    audio.isBluetoothScoOn = false
                    audio.stopBluetoothSco()
                    btSco = false
                }
                audio.isSpeakerphoneOn = on
            }
        }
        refreshOutputs()
    }

    override fun setOutput(id: String) {
        if (routeBySystem != null) {    // под Telecom выбирает система
            CoreLog.e("CALL", "звук: выбор устройства через медиа при Telecom — пропуск (выбирает система)"); return
        }
        // The id must be in the last published list, otherwise nothing changes.
        val target = _outputs.value.first.firstOrNull { it.id == id } ?: run {
            CoreLog.e("CALL", "звук: устройства нет среди устройств связи — без изменений"); return
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // The device is looked up again because the published list can be stale. If it has
            // vanished, the code refreshes and stops.
            val dev = audio.availableCommunicationDevices.firstOrNull { "dev:" + it.id == id }
            if (dev == null) {
                CoreLog.e("CALL", "звук: устройство пропало до выбора — без изменений")
                refreshOutputs(); return
            }
            val ok = audio.setCommunicationDevice(dev)
            // A refusal is only logged. The state updates below still run.
            if (!ok) CoreLog.e("CALL", "звук: система не переключила на " + AudioOutputs.describe(target))
        } else {
            @Suppress("DEPRECATION") when (target.kind) {
                AudioOutputKind.SPEAKER -> applySpeakerOwn(true)
                AudioOutputKind.BLUETOOTH -> if (btSco && scoConnected) {
                    CoreLog.i("CALL", "звук: Bluetooth уже подключён — без изменений")
                } else {
                    // Clearing scoConnected means only a new CONNECTED broadcast confirms this
                    // attempt. The timeout is re-armed and replaces any pending one.
                    audio.isSpeakerphoneOn = false
                    scoConnected = false
                    audio.startBluetoothSco()
                    audio.isBluetoothScoOn = true
                    btSco = true
                    main.removeCallbacks(scoTimeout)
                    main.postDelayed(scoTimeout, 4_000)
                }
                else -> {
                    // Any other kind stops SCO if it was active and turns the speakerphone off.
                    if (btSco) {
                        audio.isBluetoothScoOn = false
                        audio.stopBluetoothSco()
                        btSco = false
                    }
                    audio.isSpeakerphoneOn = false
                }
            }
        }
        // Remembers whether the speaker was chosen, so reapplyOwnOutput can restore it.
        speakerOn = target.kind == AudioOutputKind.SPEAKER
        if (!speakerOn) autoSpeaker = false
        chosenId = id
        refreshOutputs()
    }

    override fun dropAutoSpeaker() { autoSpeaker = false }

    /**
     * If the chosen id is still listed, setOutput runs again. Otherwise the speaker toggle state
     * is reapplied, which also clears chosenId.
     */
    private fun reapplyOwnOutput() {
        val id = chosenId
        if (id != null && _outputs.value.first.any { it.id == id }) {
            setOutput(id)
        } else {
            applySpeakerOwn(speakerOn)
        }
    }

    /**
     * Views are returned only in video mode and when the matching frame flag is set, otherwise
     * null.
     */
    override fun remoteView(): View? = if (remoteFrame && _video.value.isVideo) remoteRenderer else null

    override fun localView(): View? = if (localFrame && _video.value.isVideo) localRenderer else null

    /*
     * Runs one call's WebRTC media on Android. It owns the peer connection, the local and remote audio
     * and video tracks, audio output routing, and the choice of ICE servers for the current route.
     * stop tears everything down in a fixed order: it first logs and records the call summary from
     * callStats, then ends diagnostics and VPN steering, then stops capture and tracks, then disposes
     * the peer connections and sources, and last restores device audio and resets the state flows.
     * makeConfig turns the server list into an RTCConfiguration, choosing servers by diagnostic path,
     * own relay node, route step or maxStage, and records which node each URL belongs to. expandStage
     * raises maxStage and reapplies the configuration.
     */

    override fun stop(endReason: String?) {
        // The own-path result is read once, at the start, so the log line and the recorded summary
        // report the same trail.
        val trail = ownTrace.result()
        // If an own-relay trace is still active at stop, that path never reached a decision. This
        // is logged as an error only while stats are being collected.
        if (callStats != null && ownTrace.active) {
            CoreLog.e("CALLSUM", "путь relay_own без решения на конец звонка — own res=failed why=-")
        }
        // One timestamp is shared by the summary, the talk time and the thermal fields, so all
        // three measure to the same instant.
        val now = SystemClock.elapsedRealtime()
        // The thermal listener is called once and then nulled, so a second stop does not invoke it
        // again.
        thermUnlisten?.invoke()
        thermUnlisten = null
        callStats?.let { s ->
            statsLine(RoutePlan.withRouteStep(
                s.summary(now, endReason ?: "?", _video.value.isVideo), routeStep) +
                " ${trail.logFields()} ${s.audioQuality().logFields()} ${s.thermal(now).logFields()}")
        }
        callStats?.let { s ->
            if (s.talkMs(now) >= CallStatsTuning.SUMMARY_MIN_TALK_MS) {
                val summary = s.record(
                    statsCallId,
                    now,
                    System.currentTimeMillis(),
                    endReason ?: "?",
                    _video.value.isVideo,
                    isCaller,
                    CallSummary.app("0.8.28", 45),
                    CallSummary.country(TimeZone.getDefault().id),
                    trail,
                )
                lastSummaryForTests = summary
                // Without an onCallSummary callback the summary is only logged as not sent.
                // lastSummaryForTests still keeps it.
                onCallSummary?.invoke(summary)
                    ?: CoreLog.e("CALLSUM",
                        "итог звонка ${CallSummaryQueue.tag(statsCallId)}: очереди нет — не отправлен")
            } else CoreLog.i("CALLSUM",
                "итог звонка ${CallSummaryQueue.tag(statsCallId)}: разговор короче 1 с — не отправляется (SSOT §18.2)")
        }
        // Nulling callStats makes any later stop skip both the stats log line and the summary.
        callStats = null
        ownStopped()
        diagTrace?.finish(SystemClock.elapsedRealtime(), endReason)?.forEach(::diagLine)
        diagTrace = null
        diagPath = null
        diagSwitchPending = false
        iceConnectedNow = false
        vpnSteer.end()
        steerPref = null
        vpnProbe.stop()
        // Drops every callback and message posted through this handler, not only relayoutLater.
        main.removeCallbacksAndMessages(null)
        lostAt = 0L
        talkedThisCall = false
        softReset()
        // stopCapture may throw InterruptedException. Catching it lets teardown continue, so the
        // capturer is still disposed on the next line.
        try {
            capturer?.stopCapture()
        } catch (e: InterruptedException) {
            CoreLog.e("CALL", "камера не остановлена: ${e.message}")
        }
        capturer?.dispose(); capturer = null
        unwatchLocal()
        unwatchRemote(endOfCall = true)
        // Sinks are detached from the tracks before the track references are dropped.
        videoTrack?.removeSink(localRenderer)
        remoteVideo?.removeSink(remoteRenderer)
        videoTrack = null
        remoteVideo = null
        remoteAudio = null
        _video.value = VideoInfo()
        autoSpeaker = false
        _micUnavailable.value = false
        dialFor = null
        vpnApplied = null
        resetVpnPath()
        publishVpnLimit()
        recordingWatch?.let { audio.unregisterAudioRecordingCallback(it) }
        _micSilenced.value = false
        watchTrail(on = false)
        main.removeCallbacks(relayoutLater)
        // The route step and node are saved before routeStopped, so the final log line can still
        // report them.
        val stepWas = routeStep
        val nodeWas = routeNodeNow
        routeStopped()
        routeUrlNodes = HashMap()
        pcId = 0
        retired.forEach { it.dispose() }
        retired.clear()
        holdLocalIce = false
        heldIce.clear()
        // The ICE add-error count is logged only when a peer connection existed and at least one
        // add failed.
        if (pc != null && iceAddErrors.count > 0)
            CoreLog.i("CALL", "медиа: итог звонка: ice_add_err=${iceAddErrors.count}")
        // The peer connection is disposed before the audio source, video source and surface helper
        // it used.
        pc?.dispose(); pc = null
        track = null
        pending.clear()
        audioSource?.dispose(); audioSource = null
        videoSource?.dispose(); videoSource = null
        surfaceHelper?.dispose(); surfaceHelper = null
        clearWindows(true, true)
        // Device audio settings are restored only when routeBySystem is null. API 31 and later
        // clear the communication device. Older versions turn off SCO (only if btSco is set) and
        // the speakerphone, then every path returns the mode to normal.
        if (routeBySystem == null) {
            watchOutputs(on = false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                audio.clearCommunicationDevice()
            else {
                if (btSco) {
                    @Suppress("DEPRECATION")
                    audio.setBluetoothScoOn(false)
                    @Suppress("DEPRECATION")
                    audio.stopBluetoothSco()
                }
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = false
            }
            audio.mode = AudioManager.MODE_NORMAL
        }
        btSco = false
        scoConnected = false
        chosenId = null
        _outputs.value = emptyList<AudioOutput>() to null
        routeBySystem = null
        speakerOn = false
        muted = false
        held = false
        peerHeld = false
        // The stop line is logged and saved only when media was not already NONE, so a repeated
        // stop does not log it twice. The route_node suffix appears only when a route step was
        // set.
        if (_state.value != MediaState.NONE)
            lastStopLine = (RoutePlan.withRouteStep("медиа: остановлено,", stepWas) +
                    if (stepWas != null) " route_node=${nodeWas ?: "-"}" else "")
                .also { CoreLog.i("CALL", it) }
        _state.value = MediaState.NONE
    }

    private fun makeConfig(): PeerConnection.RTCConfiguration {
        val stunKept = mutableListOf<String>()
        // A diagnostic path overrides the route step, and for the same reason it overrides the own
        // node on the line below.
        val step = routeStep.takeIf { diagPath == null }
        routeUrlNodes = HashMap()
        // The direct diagnostic path skips the server list completely.
        if (diagPath == DiagPath.Direct) return directConfig()
        val own = ownRelayNode.takeIf { diagPath == null }
        // Order of precedence: own relay node first, then route step, then all servers filtered by
        // maxStage.
        val servers = when {
            own != null -> RoutePlan.ownServers(this.servers, own)
            step != null -> RoutePlan.stepServers(step, this.servers, routeRelayNode)
            else -> this.servers
        }
        val ice = servers.mapNotNull { obj ->
            val stage = obj.optInt("stage", 0)
            // Without a route step, diagnostics or own node only stages up to maxStage are used
            if (step == null && diagPath == null && own == null && stage > maxStage) return@mapNotNull null
            // A missing "urls" array gives an empty list, and such an entry is skipped further
            // down.
            var urls = obj.optJSONArray("urls")?.let {
                (0 until it.length()).map { i -> it.getString(i) }
            }.orEmpty()
            (diagPath as? DiagPath.Node)?.let { d ->
                if (obj.optString("node") != d.name) return@mapNotNull null
                urls = DiagRoute.nodeUrls(urls)
            }
            if (urls.isEmpty()) return@mapNotNull null
            // Only entries with a "node" key are logged and mapped. If two entries share a URL,
            // the later one wins in routeUrlNodes.
            if (obj.has("node")) {
                stunKept.add("${obj.optString("node")}:${obj.optInt("stage")}")
                urls.forEach { routeUrlNodes[it] = obj.optString("node") }
            }
            PeerConnection.IceServer.builder(urls)
                .setUsername(obj.optString("username"))
                .setPassword(obj.optString("credential"))
                .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
                .createIceServer()
        }
        CoreLog.i("CALL", "медиа: узлы (${when {
            diagPath is DiagPath.Node -> "диагностика: только узел ${(diagPath as DiagPath.Node).name}, UDP"
            own != null -> "свой узел $own, только relay"
            step == null -> "ступень ≤ $maxStage"
            else -> "шаг пути ${step.code}"
        }}): ${if (stunKept.isEmpty()) "только прямые" else stunKept.joinToString(", ")}")
        val cfg = baseConfig(ice)
        // The relay-only check comes first and forces RELAY whatever path or step is active.
        if (relayOnlyForCheck) {
            cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY
            CoreLog.i("CALL", "медиа: проверка — только через ретранслятор")
            return cfg
        }
        if (diagPath is DiagPath.Node) {
            cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY
            return cfg
        }
        if (own != null) {
            cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY
            return cfg
        }
        // A route step forces RELAY only when RoutePlan.relayOnly accepts it. Otherwise the
        // transport type from baseConfig is kept.
        if (step != null && RoutePlan.relayOnly(step))
            cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY
        return cfg
    }

    private fun directConfig(): PeerConnection.RTCConfiguration {
        val urls = DiagRoute.directStun(servers)
        CoreLog.i("CALL", "медиа: узлы (диагностика: напрямую): только прямые пары, адресов STUN ${urls.size}")
        // With no STUN URLs the configuration has no ICE server at all, so no server-reflexive
        // candidates can be gathered.
        val ice = if (urls.isEmpty()) emptyList() else
            listOf(PeerConnection.IceServer.builder(urls).createIceServer())
        val cfg = baseConfig(ice)
        // The relay-only check still wins here, which leaves no direct pairs. This conflict is
        // logged as an error.
        if (relayOnlyForCheck) {
            cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY
            CoreLog.e("CALL", "медиа: проверка «только через ретранслятор» при фазе «напрямую» — прямых пар не будет")
        }
        return cfg
    }

    private fun baseConfig(ice: List<PeerConnection.IceServer>): PeerConnection.RTCConfiguration =
        PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceConnectionReceivingTimeout = CallTuning.RECEIVING_TIMEOUT_MS
            iceCheckIntervalStrongConnectivityMs = CallTuning.CHECK_INTERVAL_MS
            iceUnwritableTimeMs = CallTuning.UNWRITABLE_TIMEOUT_MS
            iceUnwritableMinChecks = CallTuning.UNWRITABLE_MIN_CHECKS
            steerPref?.let { networkPreference = it.adapter }
        }

    private fun expandStage() {
        // Does nothing when there is no pc, when maxStage is already 4, when a route step other
        // than C is active, or when an own relay node is used outside diagnostics. For example,
        // maxStage 2 becomes 3 and the configuration is reapplied. If that fails, it is only
        // logged and the raised stage is kept.
        val p = pc ?: return
        if (maxStage >= 4 || (routeStep != null && routeStep != RouteStep.C) ||
            (ownRelayNode != null && diagPath == null)) return
        maxStage += 1
        if (!applyConfig(p))
            CoreLog.e("CALL", "медиа: ступень $maxStage не применена (setConfiguration)")
    }

    /*
     * Keeps one WebRTC call's media connection alive. A loss stamps lostAt, switches the state to
     * RECONNECTING and arms timers on the main looper: ICE restarts, which only the caller sends, and
     * a give-up limit. A later connect clears lostAt, cancels both timers and starts per-second stats.
     * Network changes and silent incoming audio go through NetChangeRule and AudioRepair, and may
     * schedule a single merged "soft" ICE restart. That restart is tracked by softPending and
     * softSerial.
     */
    /*
     * thermalSource and statsCallId feed only the stats log, which is created on the first connect.
     */

    private fun applyConfig(p: PeerConnection): Boolean {
        setConfigurationCalls++
        return p.setConfiguration(makeConfig())
    }

    /**
     * Only the first call of a loss stamps lostAt and arms the give-up timer; a null limit arms
     * none. Repeated calls just redo the restart scheduling below.
     */
    private fun connectionLost() {
        if (pc == null) return
        if (lostAt == 0L) {
            lostAt = SystemClock.elapsedRealtime()
            _state.value = MediaState.RECONNECTING
            ownLost()
            val limit = MediaLimits.lossGiveUpMs(talkedThisCall, giveUpAllowed)
            if (limit != null) {
                CoreLog.i("CALL", "медиа: связь потеряна — восстанавливаю (предел ${limit / 1000L} с)")
                main.postDelayed(giveUpRunnable, limit)
            } else if (!talkedThisCall) {
                CoreLog.i("CALL", "медиа: соединения ещё нет — восстанавливаю (предел соединения 30 с от ответа)")
            } else {
                CoreLog.i("CALL", "медиа: связь потеряна — восстанавливаю; звонок на удержании — предел 20 с не запущен")
            }
        }
        if (isCaller) {
            // Removing before posting collapses a burst of losses into one restart 500 ms after
            // the last of them.
            main.removeCallbacks(restartRunnable)
            main.postDelayed(restartRunnable, CallTuning.RESTART_DELAY_MS)
            return
        }
        // вызываемый ICE restart не шлёт — только расширяет ступень и ждёт звонящего
        expandStage()
        // Second widening after 4 s, only if the loss still lasts.
        main.postDelayed({
            if (lostAt != 0L) expandStage()
        }, 4000L)
    }

    /**
     * Reposts itself every 4000 ms while lost, so a loss at 0 s restarts at 0.5 s, 4.5 s, 8.5 s,
     * and so on. connected() cancels it. The route-advance branch returns without reposting.
     */
    private fun iceRestart() {
        if (lostAt != 0L && pc != null) {
            // повторный рестарт на том же шаге пути не помог — переходим на следующий шаг
            if (routeRestartTried && routeCanAdvance()) {
                routeAdvance(RouteReason.LOST)
                return
            }
            if (routeStep != null) routeRestartTried = true
            generation++
            expandStage()
            CoreLog.i("CALL", "медиа: ICE restart, поколение $generation, ступень ≤ $maxStage")
            makeOffer(true)
            main.postDelayed(restartRunnable, CallTuning.RESTART_REPEAT_MS)
        }
    }

    /**
     * During a loss, it restarts the give-up timer from its full limit; a null limit leaves the
     * timer cancelled.
     */
    private fun holdChanged() {
        if (pc != null && lostAt != 0L) {
            main.removeCallbacks(giveUpRunnable)
            val limit = MediaLimits.lossGiveUpMs(talkedThisCall, giveUpAllowed)
            if (limit != null) {
                main.postDelayed(giveUpRunnable, limit)
                CoreLog.i("CALL", "медиа: удержание снято, связь ещё не восстановлена — предел 20 с заново")
                return
            }
            if (talkedThisCall) {
                CoreLog.i("CALL", "медиа: звонок на удержании — предел 20 с остановлен")
            }
        }
    }

    private fun giveUp() {
        // Rechecks the limit because it can become null (hold) after the timer was posted.
        if (lostAt != 0L && MediaLimits.lossGiveUpMs(talkedThisCall, giveUpAllowed) != null) {
            CoreLog.e("CALL", "медиа: не восстановилось за 20 с — завершаю (failed)")
            stop("recovery_gave_up")
            onGiveUp(true)
        }
    }

    /**
     * Safe to repeat: ownConnected, routeConnectedMs and callStats guard their one-time work, and
     * the "talking" log fires only on a transition to ACTIVE.
     */
    private fun connected() {
        if (pc == null) return
        if (lostAt != 0L) {
            CoreLog.i("CALL", "медиа: восстановлено за %.1f с".format((SystemClock.elapsedRealtime() - lostAt) / 1000.0))
            callStats?.noteRecovery()
            lostAt = 0L
            main.removeCallbacks(giveUpRunnable)
            main.removeCallbacks(restartRunnable)
        }
        talkedThisCall = true
        if (ownRelayNode != null) {
            if (!ownConnected) {
                ownConnected = true
                val ms = SystemClock.elapsedRealtime() - ownStartMs
                routeLog("own ok node=$ownRelayNode ms=$ms")
                ownTrace.ok(ms)
            }
            // Counted on every connect while an own relay node is set, including reconnects.
            ownSerial++
        }
        if (diagSwitchPending) {
            diagSwitchPending = false
            CoreLog.i("CALL", "диагностика: новое соединение соединено, поколение $generation")
        }
        routeRestartTried = false
        if (routeStep != null && routeConnectedMs == null) {
            // Time from the route step's start to its first connect; later reconnects keep the
            // first value.
            routeConnectedMs = SystemClock.elapsedRealtime() - routeStartMs
        }
        if (_state.value != MediaState.ACTIVE) {
            CoreLog.i("CALL", "медиа: разговор")
            logRoute()
        }
        if (callStats == null) {
            val log = CallStatsLog(statsCallId, SystemClock.elapsedRealtime(), thermalSource.level())
            callStats = log
            main.post(statsRunnable)
            // Drops any earlier listener before registering a new one; the identity check below
            // also ignores events meant for an older log.
            thermUnlisten?.invoke()
            thermUnlisten = thermalSource.listen { lv ->
                // события от прежней статистики звонка не пишем
                if (callStats === log) {
                    val line = log.thermChange(lv, SystemClock.elapsedRealtime())
                    if (line != null) statsLine(line)
                }
            }
        }
        _state.value = MediaState.ACTIVE
    }

    private fun softReset() {
        // After the bump, the serial carried by an already-posted fireSoft no longer equals
        // softSerial.
        softSerial++
        softPending = null
        lastSoftRestartMs = null
        lastNetRestartMs = null
        audioRepairState = AudioRepair.State()
    }

    /**
     * Every message is also kept in fixLines, with errors marked there and logged at error level.
     */
    private fun fixLog(area: String, msg: String, error: Boolean = false) {
        fixLines.add(CoreLog.format(area, if (error) "ОШИБКА $msg" else msg))
        if (error) {
            CoreLog.e(area, msg)
            return
        }
        CoreLog.i(area, msg)
    }

    fun networkChanged(prev: String, now: String) {
        if (pc == null) return
        // VPN path and limits are refreshed on every change, whatever the restart decision.
        resetVpnPath()
        publishVpnLimit()
        vpnVideoRecheck()
        val head = "смена сети $prev → $now:"
        // The third argument is true while recovering or while a diagnostic switch is pending.
        // Only RESTART schedules anything, with a 1000 ms base delay.
        when (NetChangeRule.decide(isCaller, talkedThisCall, lostAt != 0L || diagSwitchPending, softPending != null)) {
            NetChange.NOT_TALKING ->
                fixLog("NETFIX", "$head разговора ещё нет — действуют предел соединения и шаги пути, ICE restart не нужен")
            NetChange.RECOVERING ->
                fixLog("NETFIX", "$head восстановление уже идёт — второй ICE restart не запускаю")
            NetChange.WAIT_FOR_CALLER ->
                fixLog("NETFIX", "$head я вызываемый — жду ICE restart звонящего (сам его не шлю)")
            NetChange.SCHEDULED ->
                fixLog("NETFIX", "$head ICE restart уже назначен — объединяю с ним")
            NetChange.RESTART ->
                scheduleSoft("NETFIX", head, "смена сети", CallTuning.NET_CHANGE_SETTLE_MS)
        }
    }

    override fun audioRepair(noIncoming: Boolean, recvGrew: Boolean, paused: Boolean) {
        if (pc == null) return
        // Outside ACTIVE, the step is told the call is paused, so repair counts only during real
        // talk.
        val (next, action) = AudioRepair.step(
            audioRepairState, noIncoming, SystemClock.elapsedRealtime(),
            paused || _state.value != MediaState.ACTIVE, recvGrew,
        )
        audioRepairState = next
        when (action) {
            AudioRepair.Action.NONE -> {}
            AudioRepair.Action.ICE_RESTART -> {
                val head = "нет входящих байт звука, попытка ${next.attempts} из 2:"
                if (!isCaller) {
                    fixLog("AUDIOFIX", "$head я вызываемый — ICE restart шлёт только звонящий (signaling v0.3), у меня остаётся плашка «звук не идёт»")
                    return
                }
                // The caller restarts only when no recovery is running and no soft restart is
                // pending; a pending one absorbs this request.
                if (lostAt == 0L && !diagSwitchPending) {
                    if (softPending != null) {
                        fixLog("AUDIOFIX", "$head ICE restart уже назначен — объединяю с ним")
                        return
                    }
                    scheduleSoft("AUDIOFIX", head, "нет входящих байт", 0L)
                    return
                }
                fixLog("AUDIOFIX", "$head восстановление связи уже идёт — второй ICE restart не запускаю")
            }
            AudioRepair.Action.GIVE_UP -> {
                fixLog("AUDIOFIX", "входящий звук не вернулся после 2 попыток — больше не пытаюсь, на экране «звук не идёт», звонок продолжается", true)
                return
            }
        }
    }

    /**
     * NetChangeRule.delayMs turns the base delay and the last soft restart time into the actual
     * wait. The posted lambda cannot be removed, so its captured serial is what marks it current.
     */
    private fun scheduleSoft(area: String, head: String, why: String, afterMs: Long) {
        val delay = NetChangeRule.delayMs(afterMs, lastSoftRestartMs, SystemClock.elapsedRealtime())
        fixLog(area, "$head ICE restart звонящим через $delay мс")
        softPending = why
        // серийник отличает последний назначенный рестарт от устаревших
        val my = ++softSerial
        main.postDelayed({ fireSoft(why, my, 0L) }, delay)
    }

    /*
     * Reads WebRTC connection statistics and drives a deferred soft ICE restart for a call, turning
     * each statistics report into log lines, route records and inputs for the call's stats collector
     * and video logic. Every getStats result is parsed inside its callback and then handed to
     * main.post, so the shared lists, counters and serials are read and changed on the main looper.
     * Serials and generations are captured when a request starts and compared when its result arrives,
     * so a report that belongs to a replaced collector, route or connection is dropped or only
     * triggers a recheck. A soft restart bumps generation before sending the offer, and pair
     * diagnostics are keyed by that generation.
     */

    /**
     * Polls every 250 ms until signaling is up. A chain started with waited = 0 reposts 20 times;
     * at waited = 5000 it logs an error and stops without sending a restart.
     */
    private fun fireSoft(why: String, my: Int, waited: Long) {
        // A newer schedule changes softSerial, so every queued retry of an older chain stops here
        // and only one chain can reach makeOffer.
        if (my != softSerial) return
        if (pc == null) { softPending = null; return }
        if (!signalingUp()) {
            if (waited < NET_RESTART_WAIT_MS) {
                main.postDelayed({ fireSoft(why, my, waited + 250) }, 250)
            } else {
                softPending = null
                fixLog("NETFIX",
                    "сигнализация не подключилась за ${NET_RESTART_WAIT_MS} мс ($why) — ICE restart не послан",
                    error = true)
            }
            return
        }
        softPending = null
        // If loss recovery or a diagnostic switch is already under way, no second restart is
        // started on top of it, but the pending flag is still cleared.
        if (lostAt != 0L || diagSwitchPending) {
            fixLog("NETFIX",
                "к сроку ICE restart восстановление уже идёт — пропуск ($why)")
            return
        }
        val now = SystemClock.elapsedRealtime()
        // The generation is bumped before the offer is made, so pair diagnostics for the new ICE
        // round are listed under the new number.
        generation++
        lastSoftRestartMs = now
        lastNetRestartMs = now
        softRestartsForTests++
        fixLog("NETFIX", "ICE restart ($why), поколение $generation")
        makeOffer(iceRestart = true)
    }

    private fun netName(): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return "?"
        // With no active network, null capabilities are passed on to NetName.of; with no
        // ConnectivityManager the result is "?".
        return NetName.of(cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })
    }

    /**
     * Байты аудио в обе стороны: (отправлено, получено). Ответ приходит на main;
     * без соединения колбэк не вызывается.
     */
    override fun audioBytes(cb: (sentBytes: Long?, receivedBytes: Long?) -> Unit) {
        val p = pc ?: return
        p.getStats { report ->
            val all = report.statsMap.values
            // Every audio RTP entry of the given type is summed: two outbound audio entries with
            // 1000 and 500 bytes give 1500. An entry matches by "kind", or by "mediaType" when
            // "kind" is absent.
            val sent = audioBytesSum(all, "outbound-rtp", "bytesSent")
            val recv = audioBytesSum(all, "inbound-rtp", "bytesReceived")
            main.post { cb(sent, recv) }
        }
    }

    /** null — счётчика не оказалось вовсе (это не "ноль байт"). */
    private fun audioBytesSum(
        all: Collection<org.webrtc.RTCStats>, type: String, field: String
    ): Long? = all
        .filter { it.type == type && (it.members["kind"] ?: it.members["mediaType"]) == "audio" }
        .mapNotNull { (it.members[field] as? Number)?.toLong() }
        .takeIf { it.isNotEmpty() }?.sum()

    /**
     * Выбранная пара кандидатов: (локальный кандидат, удалённый кандидат).
     *
     * Сначала ищем по связке transport.selectedCandidatePairId → candidate-pair; если её нет —
     * берём первую candidate-pair с nominated=true и state=succeeded. Нет ни той, ни другой — null.
     */
    private fun selectedPair(
        r: org.webrtc.RTCStatsReport
    ): Pair<Map<String, Any>?, Map<String, Any>?>? {
        val all = r.statsMap.values
        val transport = all.firstOrNull { it.type == "transport" }
        val conn = transport?.members
        val pairId = conn?.get("selectedCandidatePairId")
        val bySelection = pairId?.let { r.statsMap[it.toString()] }
        // If any link of the transport → selectedCandidatePairId → candidate-pair chain is
        // missing, the first nominated and succeeded pair is used instead.
        if (transport == null || conn == null || pairId == null || bySelection == null) {
            val byHeuristic = all.firstOrNull {
                it.type == "candidate-pair" &&
                    it.members["nominated"] == true && it.members["state"] == "succeeded"
            }
            val pair = byHeuristic ?: return null
            return selectedPairCand(r, pair.members["localCandidateId"]) to
                selectedPairCand(r, pair.members["remoteCandidateId"])
        }
        return selectedPairCand(r, bySelection.members["localCandidateId"]) to
            selectedPairCand(r, bySelection.members["remoteCandidateId"])
    }

    /**
     * Returns null for a null id, for an id that is not in the report, and for an entry that has
     * no members.
     */
    private fun selectedPairCand(r: org.webrtc.RTCStatsReport, id: Any?): Map<String, Any>? =
        r.statsMap[id?.toString()]?.members

    /** Сырой отчёт getStats — для тестов; без соединения — null. */
    internal fun statsForTests(cb: (org.webrtc.RTCStatsReport?) -> Unit) {
        val p = pc
        // Without a connection the callback runs at once on the caller's thread rather than being
        // posted to main.
        if (p == null) {
            cb(null)
            return
        }
        p.getStats { r -> main.post { cb(r) } }
    }

    /** Строки трассы кодировщика — для тестов. */
    internal fun getEncoderLines(): List<String> = encoderLines

    /**
     * Снимок getStats: разбор в [CallStatsSample], печать строки и передача коллектору.
     * Результат обрабатывается на main и отбрасывается, если коллектор уже сменился.
     */
    private fun sampleStats() {
        // Nodes, remote hosts, pcId and the relay hint are captured before the asynchronous call,
        // so the sample is parsed and tagged with the values that held when it was requested.
        val collector = callStats ?: return
        val p = pc ?: return
        val nodes = statsNodes
        val remoteHosts = statsRemoteHosts
        val pid = pcId
        val ownRelayHint = ownRelayNode != null
        p.getStats { r ->
            val map = r.statsMap.mapValues { it.value.type to it.value.members }
            val sample = CallStatsSample.parse(map, nodes, remoteHosts).copy(ownRelay = ownRelayHint)
            // Строка кодека — из того же снимка.
            val codecLine = VideoCodecPref.statsLine(map)
            main.post {
                // Identity comparison: once a new call installs another collector, a late report
                // from the previous one is dropped.
                if (this.callStats !== collector) return@post
                val nowMs = SystemClock.elapsedRealtime()
                // Строку кодека пишем не чаще раза в 10 с.
                if (codecLine != null && nowMs - vcodecLoggedAt >= VideoCodecPref.LOG_PERIOD_MS) {
                    vcodecLoggedAt = nowMs
                    vcodecLines.add(CoreLog.format("VCODEC", codecLine))
                    CoreLog.i("VCODEC", codecLine)
                }
                val addMs = SystemClock.elapsedRealtime()
                val onVideo = _video.value.isVideo
                val vpnMark = PathMarks.vpn(vpnNow())
                val surfaceBypass = vpnProbe.status.value.bypass
                // Пока проба не прогнана, обход неизвестен (null).
                val bypassEdge = if (surfaceBypass == Bypass.NOT_PROBED) null else surfaceBypass
                collector.add(
                    sample, addMs, onVideo, vpnMark, pid,
                    bypassEdge, vpnProbe.status.value.steer,
                ).also { out ->
                    out.pathChanged?.let { msg ->
                        statsLines.add("маршрут — $msg")
                        CoreLog.i("CALL", "медиа: маршрут — $msg")
                    }
                    out.line?.let(::statsLine)
                    diagTrace?.add(
                        DiagSample(sample, pid),
                        SystemClock.elapsedRealtime(),
                        PathMarks.vpn(phoneVpn()),
                        diagNet(),
                        "0.8.28",
                    )?.forEach { diagLine(it) }
                    // Маршрут строим только по сэмплам текущего соединения; сэмпл прежнего —
                    // лишь повод перепроверить видео.
                    if (pid == this.pcId)
                        vpnPathSample(PathMarks.via(sample.net), sample.availOutBps, sample.local != null)
                    else vpnVideoRecheck()
                    // Период видео передаём лестнице только от сэмпла текущего соединения.
                    if (pid == this.pcId) out.videoPeriod?.let { videoLadder.period(it) }
                    // RTT arrives in seconds and is passed on in milliseconds, so 0.12 s becomes
                    // 120.0. pid goes along, so the ramp also sees samples from a previous
                    // connection.
                    videoRampRead(sample.availOutBps, pid, nowMs, sample.rttS?.let { it * 1000.0 },
                        sample.videoOutLossPct)
                    // The encoder trace is fed only while the call is in video mode, checked again
                    // on main and not at request time.
                    if (_video.value.isVideo) {
                        encTrace.sample(sample.videoOut)?.let {
                            encoderLines.add(CoreLog.format("VIDEO", it))
                            CoreLog.i("VIDEO", it)
                        }
                    }
                }
            }
        }
    }

    /** Строка сэмпла — в накопитель звонка и в общий лог. Только с main. */
    private fun statsLine(l: String) {
        // Both writes happen on main, so the call log and the shared log keep the same order.
        statsLines.add(l)
        CoreLog.line(l)
    }

    /** Строки трассы выбора пары — для тестов. */
    internal fun getPairLines(): List<String> = pairLines

    /**
     * Диагностика выбранной пары кандидатов по событию [ev] (`selected`, `disconnected` и др.).
     * Список кандидатов выводится для `selected` раз на поколение, для прочих событий — всегда;
     * полная таблица пар — только на `disconnected`.
     */
    private fun pairDiag(ev: String) {
        val p = pc ?: return
        // The generation and the decision to list candidates are fixed before the request. A
        // second "selected" in generation 3 prints no candidate list, while "disconnected" in the
        // same generation prints it again.
        val gen = generation
        val sinceMs = pairClock.sinceMs(gen, SystemClock.elapsedRealtime())
        val listCands = ev != "selected" || pairCandGen != gen
        if (listCands) pairCandGen = gen
        p.getStats { r ->
            // Время отчёта статистики, мс.
            val timeMs = (r.timestampUs / 1000.0).toLong()
            val statsMap = r.statsMap.mapValues { it.value.type to it.value.members }
            val lines = buildList {
                add(CoreLog.format(
                    "PAIR", PairDiag.pairLine(ev, gen, sinceMs, statsMap, timeMs)
                ))
                if (ev == "disconnected")
                    PairDiag.allPairLines(gen, statsMap, timeMs).forEach {
                        add(CoreLog.format("PAIR_SUM", it))
                    }
                if (listCands) PairDiag.candLines(gen, statsMap).forEach {
                    add(CoreLog.format("CAND", it))
                }
            }.toList()
            // Lines are built inside the stats callback and appended together in one post, so the
            // lines of one report stay together and in order.
            main.post {
                lines.forEach { pairLines.add(it); CoreLog.line(it) }
            }
        }
    }

    internal fun pairDiagForTests(ev: String) {
        pairDiag(ev)
    }

    /** VPN ли активная сеть по данным системы; null — узнать нельзя. */
    private fun systemVpn(): Boolean? {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        // null when there is no active network or no capabilities, as well as when there is no
        // ConnectivityManager.
        val nc = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        return nc?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * Записывает в трассу маршрута выбранную пару и узел релея. Запись отменяется, если
     * серийник маршрута сменился; если пара успела смениться — пара перепроверяется.
     */
    private fun logRoute() {
        // The route serial and the pair-event count are captured before the asynchronous read, so
        // the result can be checked against changes made while it was in flight.
        val serial = routeSerial
        val pairGen = routePairEvents
        val p = pc ?: return
        p.getStats { r ->
            val pair = selectedPair(r) ?: run {
                main.post { CoreLog.e("CALL", "медиа: маршрут не определён (нет выбранной пары в статистике)") }
                return@getStats
            }
            val local = pair.first
            val remote = pair.second
            main.post {
                val step = routeStep ?: return@post
                val ms = routeConnectedMs ?: return@post
                if (!routeOkPending || routeSerial != serial) return@post  // уже записано или маршрут сменился
                val loc = (local?.get("candidateType") ?: "?").toString()
                // Код узла — только у релея.
                val node = if (loc == "relay") local?.get("url")?.toString()?.let(::routeNodeCode) ?: "?" else "-"
                val rem = (remote?.get("candidateType") ?: "?").toString()
                routeLog("ok step=${step.code} pair=$loc/$rem node=$node ms=$ms")
                routeOkPending = false
                routeNodeNow = node
                routePairNow = "$loc/${remote?.get("candidateType") ?: "?"}"
                // If pair events arrived while the report was in flight, the recorded pair may
                // already be stale, so the pair is checked again.
                if (routePairEvents != pairGen) routeRecheckPair()
            }
        }
    }

    /*
     * Runs a call's WebRTC media connection and moves it through route steps when a step fails to
     * connect, either by restarting ICE on the same peer connection or by replacing the connection.
     * Each step start bumps routeSerial and posts delayed checks on the main-thread handler. A check
     * acts only while its serial is still current, so timers left over from earlier steps do nothing.
     * replaceConnection builds a new PeerConnection, closes the old one, keeps it in retired and
     * raises generation, which the remote ICE queue is told about. When a switch fails, the step and
     * stage ceiling are rolled back, the route is abandoned and connectionLost is called; the
     * diagnostic switch reuses the same replacement with video allowed.
     */

    private fun routeLog(line: String, error: Boolean = false) {
        routeLines.add(if (error) "ОШИБКА $line" else line)
        if (error) CoreLog.e("ROUTE", line) else CoreLog.i("ROUTE", line)
    }

    /** Старт шага: пишет узлы шага в лог и заводит его таймеры.
     *  viaRestart — шаг идёт рестартом на тот же pc. */
    private fun routeStepStarted(reason: RouteReason, viaRestart: Boolean = false) {
        val step = routeStep ?: return
        val nodes = RoutePlan.nodes(RoutePlan.stepServers(step, servers, routeRelayNode))
        // An empty node list is logged as "-" so the line always has a value.
        routeLog("step=${step.code} reason=${reason.code} nodes=${nodes.ifEmpty { listOf("-") }.joinToString(",")}")
        routeStepTimers(viaRestart)
    }

    private fun routeStepTimers(viaRestart: Boolean) {
        val step = routeStep ?: return
        // Captured by both delayed lambdas; any later step start increments it and so disarms
        // them.
        val serial = ++routeSerial
        routeStartMs = SystemClock.elapsedRealtime()
        routeRelaySeen = false
        routeConnectedMs = null
        routeOkPending = true
        routeRestartTried = false
        routeNodeNow = null
        routePairNow = null
        routeViaRestart = viaRestart
        // Only relay-only steps get the 3-second check, for example no relay seen and no
        // connection at 3 000 ms triggers NO_RELAY before the step's full limit.
        if (RoutePlan.relayOnly(step)) {
            // На шаге только через relay: нет relay за 3 с и нет связи — шаг не достучался.
            main.postDelayed({
                if (routeValid(serial) && !routeRelaySeen && routeConnectedMs == null) {
                    // A step entered by ICE restart falls back to a new connection on the same
                    // step, while other steps move on to the next step.
                    if (routeViaRestart) routeRestartFailed(RouteReason.NO_RELAY) else routeAdvance(RouteReason.NO_RELAY)
                }
            }, CallTuning.RELAY_CANDIDATE_WAIT_MS)
        }
        // The second check fires after RoutePlan.connectLimitMs(step) and is skipped once the step
        // has connected.
        main.postDelayed({
            if (!routeValid(serial) || routeConnectedMs != null) return@postDelayed
            if (routeViaRestart) routeRestartFailed(RouteReason.TIMEOUT) else {
                if (RoutePlan.relayOnly(step)) routeAdvance(RouteReason.TIMEOUT)
                else if (_state.value == MediaState.CONNECTING) {
                    CoreLog.i("CALL", "медиа: нет соединения за 6 с на шаге В — расширяю узлы")
                    connectionLost()
                }
            }
        }, RoutePlan.connectLimitMs(step))
    }

    /**
     * Also false once pc or routeStep is cleared, so timers stop acting after the route is
     * stopped.
     */
    private fun routeValid(serial: Int) = routeSerial == serial && pc != null && routeStep != null

    /**
     * false when there is no active step or RoutePlan gives no next step.
     */
    private fun routeCanAdvance(): Boolean { return RoutePlan.next(routeStep ?: return false, servers, routeRelayNode) != null }

    /**
     * Переход на следующий шаг: ICE restart'ом, если так решил
     * RoutePlan.advanceByRestart, иначе новым соединением. Не вышло — шаг
     * возвращается, путь бросается и связь считается потерянной.
     */
    private fun routeAdvance(reason: RouteReason) {
        val cur = routeStep ?: return
        val next = RoutePlan.next(cur, servers, routeRelayNode) ?: return
        // The restart path leaves routeStep to routeAdvanceByRestart, so it returns before the
        // assignment below.
        if (RoutePlan.advanceByRestart(_video.value.isVideo, routeRelayNode)) {
            routeAdvanceByRestart(cur, next, reason)
            return
        }
        routeStep = next
        val prevStage = maxStage
        // Moving to step C lifts the ceiling to 4; prevStage is kept so a failed replacement can
        // put it back.
        if (next == RouteStep.C) maxStage = 4
        if (!replaceConnection("шаг ${next.code} пути звонка")) {
            // Step and ceiling are restored before the route is abandoned, so the logged state
            // matches the connection still in use.
            maxStage = prevStage; routeStep = cur
            routeLog("step=${next.code} reason=${reason.code} шаг не сменён — правило снято, прежнее восстановление", error = true)
            routeAbandon("advance_failed"); connectionLost(); return
        }
        CoreLog.i("CALL", "путь звонка: шаг ${cur.code} → ${next.code} (${reason.code}), новое соединение, поколение $generation")
        routeStepStarted(reason)
    }

    /**
     * Переход на следующий шаг ICE restart'ом на том же pc. Если настройка не
     * применилась — новое соединение на тот же шаг.
     */
    private fun routeAdvanceByRestart(cur: RouteStep, next: RouteStep, reason: RouteReason) {
        val p = pc ?: return
        routeStep = next
        val prevStage = maxStage
        if (next == RouteStep.C) maxStage = 4
        // When the configuration is not applied, routeStep is already next, so the new connection
        // below is built for the next step. On failure, cur and prevStage are restored.
        if (!applyConfig(p)) {
            routeLog("step=${next.code} reason=${reason.code} ICE restart не применён (setConfiguration) — новое соединение", error = true)
            if (routeNewConnection(cur, prevStage, reason)) {
                CoreLog.i("CALL", "путь звонка: шаг ${cur.code} → ${next.code} (${reason.code}), видео: новое соединение (пауза видео), поколение $generation")
                routeStepStarted(reason)
            }
            return
        }
        main.removeCallbacks(restartRunnable)
        // Generation rises while the same pc stays, so the pending queue is not told of a new
        // connection here.
        generation++
        restartAdvancesForTests++
        makeOffer(iceRestart = true)
        CoreLog.i("CALL", "путь звонка: шаг ${cur.code} → ${next.code} (${reason.code}), видео: ICE restart на том же соединении, поколение $generation")
        // viaRestart true makes this step's timeouts go to routeRestartFailed instead of
        // advancing.
        routeStepStarted(reason, true)
    }

    /**
     * ICE restart шага [routeStep] не поднял связь за срок шага: тот же шаг
     * новым соединением.
     */
    private fun routeRestartFailed(reason: RouteReason) {
        val step = routeStep ?: return
        // Passing maxStage as the previous ceiling leaves it unchanged if the replacement fails.
        if (!routeNewConnection(step, maxStage, reason)) return
        CoreLog.i("CALL", "путь звонка: шаг ${step.code} — ICE restart не восстановил связь за срок шага (${reason.code}), новое соединение (пауза видео), поколение $generation")
        // Timers restart with viaRestart false, so a later timeout advances instead of retrying
        // the restart. No new step line is logged.
        routeStepTimers(viaRestart = false)
    }

    /**
     * Новое соединение на текущий шаг [routeStep]. false — не вышло: потолок
     * и шаг возвращаются к [prevStage] и [prev], путь бросается, связь
     * считается потерянной.
     */
    private fun routeNewConnection(prev: RouteStep, prevStage: Int, reason: RouteReason): Boolean {
        val step = routeStep ?: return false
        if (replaceConnection("шаг ${step.code} пути звонка")) return true
        maxStage = prevStage
        routeLog("step=${step.code} reason=${reason.code} шаг не сменён — правило снято, прежнее восстановление", error = true)
        routeStep = prev
        routeAbandon("advance_failed"); connectionLost(); return false
    }

    /**
     * Полное новое соединение вместо текущего (только у звонящего). Без
     * [allowVideo] решает RoutePlan.newConnectionAllowed. Прежний pc
     * закрывается и копится в [retired].
     */
    private fun replaceConnection(what: String, allowVideo: Boolean = false): Boolean {
        val p = pc
        val t = track
        // Needs an existing pc and audio track and the caller role. Without allowVideo, RoutePlan
        // must also permit the replacement.
        if (p != null && t != null && isCaller &&
            (allowVideo || RoutePlan.newConnectionAllowed(_video.value.isVideo, routeRelayNode))
        ) {
            main.removeCallbacks(restartRunnable)
            val observer = PcObserver()
            val connection = factory.createPeerConnection(makeConfig(), observer)
            // On failure nothing has changed yet: the old pc, tracks and pcId stay as they were.
            if (connection == null) {
                CoreLog.e("CALL", "медиа: новое соединение не создано ($what)")
                return false
            }
            // Local audio, and video if present, go on the new connection before the old one is
            // closed.
            connection.addTrack(t, listOf("stream0"))
            videoTrack?.let { connection.addTrack(it, listOf("stream0")) }
            // The remote video sink is detached because the remote track belonged to the old
            // connection.
            unwatchRemote(false)
            remoteVideo?.removeSink(remoteRenderer)
            remoteVideo = null
            pcId = observer.id
            newConnectionsForTests++
            p.close()
            retired.add(p)
            pc = connection
            iceConnectedNow = false
            pairClock.reset()
            // Local ICE is held and the hold list emptied for the new connection.
            holdLocalIce = true
            heldIce.clear()
            resetVpnPath()
            publishVpnLimit()
            prioritizeAudio()
            // The queue learns the incremented generation before makeOffer starts gathering for
            // the new connection.
            pending.newConnection(++generation)
            makeOffer()
            return true
        }
        // One message covers every failed precondition, including a refused video call.
        CoreLog.e("CALL", "медиа: новое соединение не создано ($what) — нет соединения, не звонящий или видео")
        return false
    }

    /** Смена пути для диагностики новым соединением. Возвращает поколение
     *  нового соединения или null, если смена не вышла. */
    fun diagSwitch(path: DiagPath?): Int? {
        // The same preconditions as replaceConnection, apart from the video check, which is
        // bypassed below.
        if (pc != null && isCaller && track != null) {
            val prevPath = diagPath
            diagPath = path
            // The route and the own-relay path are stopped before switching, so their timers do
            // not act on the diagnostic connection.
            diagRestartRecoveryClock()
            routeStopped()
            if (ownRelayNode != null) {
                routeLog("own_relay_off reason=diag")
                ownTrace.offMidway("diag")
                ownStopped()
            }
            // allowVideo is true, so a diagnostic switch works in video calls as well; on failure
            // the earlier diag path comes back.
            if (!replaceConnection("смена пути для диагностики", true)) {
                diagPath = prevPath
                return null
            }
            // Set only after a successful replacement; diagAbortSwitch reads it to describe the
            // connection in its log.
            diagSwitchPending = true
            CoreLog.i("CALL", "диагностика: смена пути новым соединением, поколение $generation, путь ${diagPathName(path)}")
            return generation
        }
        CoreLog.e("CALL", "диагностика: смена пути — нет соединения или это не звонящий")
        return null
    }

    /** Отмена диагностической смены пути: снимает путь сценария и применяет
     *  обычную настройку. */
    fun diagAbortSwitch() {
        val p = pc ?: return
        val wasPending = diagSwitchPending
        // Does nothing when no switch is pending and no diagnostic path is set.
        if (!wasPending && diagPath == null) return
        diagSwitchPending = false
        diagRestartRecoveryClock()
        val path = diagPath
        // A pending switch whose path was already cleared only clears the flag and logs.
        if (path == null) {
            CoreLog.i("CALL", "диагностика: смена пути не удалась — путь сценария уже снят")
            return
        }
        diagPath = null
        // The path is cleared before applyConfig, so a failed configuration still leaves no
        // diagnostic path set.
        if (applyConfig(p)) {
            CoreLog.i(
                "CALL",
                "диагностика: смена пути (${diagPathName(path)}) не удалась — путь сценария снят, обычная настройка применена (вступит при ICE restart); соединение " +
                    (if (!wasPending) "соединено" else "не соединено")
            )
            return
        }
        CoreLog.e("CALL", "диагностика: обычная настройка не применена (setConfiguration) после неудачной смены пути (${diagPathName(path)})")
    }

    /*
     * Runs the media side of a call over a WebRTC peer connection and moves work from the connection's
     * callback thread onto the main thread. PcObserver receives ICE, candidate-pair and track events
     * and posts each one to the main Handler. It drops the event unless the observer's id still equals
     * pcId, so a replaced connection cannot touch the current call. ICE state changes drive connection
     * timing, pair diagnostics and the connected or lost handling. Pair changes lead to
     * routeRecheckPair, which reads getStats and logs which node and candidate types carry the call,
     * guarded by routeSerial. routeStopped and routeAbandon clear the node route, and
     * diagRestartRecoveryClock restarts the give-up countdown when the path changes after a loss.
     */
    /*
     * Observer events and stats results pass through this handler before any field here is read or
     * written.
     */

    /**
     * With no connection, cb(null) runs at once. Otherwise statsNodes and pcId are captured before
     * the asynchronous getStats, so the sample is parsed against the node list of that moment and
     * tagged with the generation it came from. Parsing runs on the stats thread, and only cb is
     * posted to main.
     */
    fun diagSample(cb: (DiagSample?) -> Unit) {
        val p = pc ?: return cb(null)
        val nodes = statsNodes
        val gen = pcId
        p.getStats { report ->
            val map = report.statsMap.mapValues { (_, st) -> st.type to st.members }
            val s = CallStatsSample.parse(map, nodes)
            main.post { cb(DiagSample(s, gen)) }
        }
    }

    /** Реально ли идёт видео. */
    fun isVideoNow(): Boolean = _video.value.isVideo

    // ─── замер разрывов ───────────────────────────────────────────────
    /** Пояснение пути для пользователя — без кодов ICE. */
    private fun diagPathName(p: DiagPath?): String = when (p) {
        null -> "как обычно"
        DiagPath.Direct -> "напрямую"
        is DiagPath.Node -> "узел ${p.name}"
    }

    /**
     * Смена пути: если связь уже потеряна, отсчёт до отказа начинается
     * заново, чтобы восстановлению досталось полное время.
     */
    private fun diagRestartRecoveryClock() {
        // A lostAt of 0 means the connection is not currently lost, so there is no countdown to
        // restart.
        if (lostAt == 0L) return
        lostAt = SystemClock.elapsedRealtime()
        // The pending give-up is removed before a new one is posted, so only one such timer is
        // queued from here. When lossGiveUpMs returns null, no new timer is posted.
        main.removeCallbacks(giveUpRunnable)
        MediaLimits.lossGiveUpMs(talkedThisCall, giveUpAllowed)
            ?.let { main.postDelayed(giveUpRunnable, it) }
        CoreLog.i(
            "CALL",
            "диагностика: смена пути — предел восстановления 20 с отсчитывается заново"
        )
    }

    /**
     * Снимает узловой маршрут. false — если новую настройку соединения
     * применить не удалось.
     */
    private fun routeAbandon(why: String): Boolean {
        val step = routeStep ?: return true // уже снят — идемпотентно
        // Route state is cleared before reconfiguring, so the route counts as removed even if
        // applyConfig fails. The bumped routeSerial also makes in-flight stats answers be ignored.
        routeStopped()
        routeLog("off step=${step.code} why=$why")
        val p = pc
        // With no connection there is nothing to reconfigure, and that counts as success.
        if (p == null) return true

        val applied = applyConfig(p)
        if (!applied) {
            routeLog("setConfiguration при снятии правила ($why) — прежняя настройка до нового соединения", error = true)
        }
        // false comes back only when a route step existed, a connection existed and applyConfig
        // failed.
        return applied
    }

    /** Сброс состояния узлового маршрута. */
    private fun routeStopped() {
        // Incrementing routeSerial invalidates every routeRecheckPair callback started before this
        // reset.
        routeSerial++
        routeStep = null
        routeOkPending = false
        routeConnectedMs = null
        routeRestartTried = false
        routeNodeNow = null
        routePairNow = null
        routeRelayNode = null
        routeViaRestart = false
    }

    /** Сменилась выбранная пара — перепроверяем, по какому пути пошли. */
    private fun routePairChanged() {
        // Every change is counted, but the pair is reclassified only while a route step is active
        // and routeOkPending is false.
        routePairEvents++
        if (routeStep != null && !routeOkPending) routeRecheckPair()
    }

    /**
     * Снимает статистику и отмечает, какую пару выбрал ICE. Колбэк getStats
     * приходит в потоке WebRTC — разбор идёт в главном потоке и только если
     * маршрут за это время не сменился (проверка серийника).
     */
    private fun routeRecheckPair() {
        // The serial is captured now and compared after the round trip through the stats thread.
        val serial = routeSerial
        val p = pc ?: return
        p.getStats { report ->
            val picked = selectedPair(report) ?: return@getStats
            main.post {
                if (serial != routeSerial) return@post
                // The local type comes from picked.first, and only a relay local candidate is
                // mapped to a node code through its url; other types give "-". Missing values
                // become "?". For example, a relay local candidate with a host remote gives the
                // pair "relay/host".
                val localType = picked.first?.get("candidateType")?.toString() ?: "?"
                val node = if (localType == "relay")
                    picked.first?.get("url")?.toString()?.let(::routeNodeCode) ?: "?"
                else "-"
                routeSelectedNow(node, "$localType/${picked.second?.get("candidateType") ?: "?"}")
            }
        }
    }

    /** Пишет в журнал маршрута выбранную пару, если она изменилась. */
    private fun routeSelectedNow(node: String, pair: String) {
        val step = routeStep ?: return
        // Repeated reports of the same node and pair are skipped, so the log gets one line per
        // real change.
        if (node == routeNodeNow && pair == routePairNow) return
        routeNodeNow = node
        routePairNow = pair
        routeLog("pair_changed step=${step.code} node=$node pair=$pair")
    }

    /** Код узла по URL кандидата: точное совпадение или вхождение одной строки в другую. */
    private fun routeNodeCode(url: String): String? {
        // An exact url lookup comes first. Failing that, the first entry where either string
        // contains the other wins, in map iteration order, so with overlapping keys the earlier
        // entry decides. For example, a url that is a key plus a query suffix still matches that
        // key.
        routeUrlNodes[url]?.let { return it }
        val hit = routeUrlNodes.entries.asSequence().firstOrNull { (k, _) ->
            url.contains(k) || k.contains(url)
        }
        return hit?.value
    }

    /** Плавный подъём всегда включён. */
    private fun rampEnabled(): Boolean = true

    /**
     * Success callbacks do nothing and failures are only logged; what names the step in the
     * set-failure message. The class is open, so subclasses can override the success callbacks.
     */
    private open class Sdp(private val what: String = "") : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) = CoreLog.e("CALL", "медиа: SDP не создано: $e")
        override fun onSetFailure(e: String?) = CoreLog.e("CALL", "медиа: $what не установлено: $e")
    }

    /**
     * Наблюдатель PeerConnection: события переносятся в главный поток,
     * события прежнего соединения отбрасываются.
     */
    private inner class PcObserver : PeerConnection.Observer {
        /** Порядковый номер; текущий наблюдатель — тот, чей номер равен pcId. */
        val id = ++observerSerial
        /**
         * An empty what suppresses the drop log, as candidate events use.
         */
        private fun current(what: String): Boolean {
            if (id == pcId) return true
            if (what.isNotEmpty()) CoreLog.i("CALL", "медиа: $what прежнего соединения — отброшено")
            return false
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            main.post {
                if (!current("")) return@post
                // relay-кандидат при узловом маршруте: путь через узел собран
                routeStep?.let { if (RoutePlan.candidateType(candidate.sdp) == "relay") routeRelaySeen = true }
                // свой узел: кандидат идёт в трассу пути
                ownRelayNode?.let { ownTrace.localCandidate(candidate.sdp, candidate.serverUrl) }
                // кандидаты не рассылаем, а копим вместе с поколением
                if (holdLocalIce) {
                    // Each held candidate keeps the generation current when it was gathered, so it
                    // can later be sent with that generation even after generation has moved on.
                    heldIce += candidate to generation
                    return@post
                }
                onLocalIce(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex, generation)
            }
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            main.post {
                if (!current("ICE $state")) return@post
                CoreLog.i("CALL", "медиа: ICE — $state")
                // отдельный журнал ICE: состояние, поколение и сеть
                CoreLog.i(
                    "ICE",
                    "состояние=${state.name.lowercase()} поколение=$generation сеть=${netName()}"
                )
                // Only CONNECTED and COMPLETED count as connected. The timing is recorded per
                // generation, so each ICE generation gets its own time-to-connect.
                iceConnectedNow = state == PeerConnection.IceConnectionState.CONNECTED ||
                        state == PeerConnection.IceConnectionState.COMPLETED
                // замер времени до соединения для текущего поколения
                if (iceConnectedNow) pairClock.connected(generation, SystemClock.elapsedRealtime())
                when (state) {
                    PeerConnection.IceConnectionState.DISCONNECTED -> pairDiag("disconnected")
                    PeerConnection.IceConnectionState.FAILED -> pairDiag("failed")
                    else -> {}
                }
                // свой узел: проверка пары началась или пройдена
                if (ownRelayNode != null) {
                    when (state) {
                        // CONNECTED and COMPLETED also mark checking, so a pair that connects
                        // without a reported CHECKING state is still traced.
                        PeerConnection.IceConnectionState.CHECKING,
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> ownTrace.pairChecking()
                        else -> {}
                    }
                }
                // This runs after the timing, diagnostics and own-node trace above, so those are
                // recorded before the connected or lost handling. DISCONNECTED always counts as a
                // loss.
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> connected()
                    // сбой своего узла до соединения — отказ узла, иначе потеря связи
                    PeerConnection.IceConnectionState.FAILED ->
                        if (ownRelayNode != null && !ownConnected) ownFailed("ice_failed") else connectionLost()
                    PeerConnection.IceConnectionState.DISCONNECTED -> connectionLost()
                    else -> {}
                }
            }
        }

        override fun onSelectedCandidatePairChanged(e: CandidatePairChangeEvent) {
            main.post {
                if (current("смена пары")) {
                    // пара сменилась — переклассифицируем путь
                    routePairChanged()
                    // The diagnostic runs after routePairChanged, so route reclassification is
                    // started first.
                    pairDiag("selected")
                }
            }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(a: Array<out IceCandidate>?) {}
        override fun onAddStream(s: MediaStream?) {}
        override fun onRemoveStream(s: MediaStream?) {}
        override fun onDataChannel(d: DataChannel?) {}
        override fun onRenegotiationNeeded() {}

        override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {
            // The track type is checked on the callback thread, and only the assignment is posted.
            when (val tr = r?.track()) {
                is VideoTrack -> main.post {
                    if (!current("дорожка")) return@post
                    // новая удалённая видеодорожка — прежнюю отключаем от экрана
                    if (remoteVideo !== tr) {
                        watchRemote(tr)
                        remoteVideo?.removeSink(remoteRenderer)
                    }
                    remoteVideo = tr
                    tr.addSink(remoteRenderer)
                }

                is AudioTrack -> main.post {
                    if (!current("дорожка")) return@post
                    remoteAudio = tr
                    // A remote audio track that arrives while the call is held starts disabled.
                    tr.setEnabled(!held)
                }
                else -> {}
            }
        }
    }

    private companion object {
        // Cellular-state poll interval, ms.
        const val CELLULAR_CHECK_MS = 500L

        /** Сколько ждём готовности сигналинга перед soft ICE restart. */
        const val NET_RESTART_WAIT_MS = 5_000L
    }
}
