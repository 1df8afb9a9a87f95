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

/**
 * The default cameraGranted lambda reads ctx, which Kotlin allows because ctx is an earlier
 * constructor parameter; passing another lambda replaces the CAMERA permission check without
 * touching the Context.
 */
class WebRtcMedia(
    private val ctx: Context,
    private val cameraGranted: () -> Boolean = {
        ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    },
) : CallMedia {

    private companion object {
        // Cellular-state poll interval, ms.
        const val CELLULAR_CHECK_MS = 500L
    }

    // StateFlow drops a write that equals the current value, so setting the same MediaState twice
    // notifies collectors only once.
    private val _state = MutableStateFlow(MediaState())
    override val state: StateFlow<MediaState> = _state
    private val _video = MutableStateFlow(VideoInfo())
    override val video: StateFlow<VideoInfo> = _video
    // Both mic flags start false, so observers that subscribe before any callback or check see a
    // usable, unsilenced microphone.
    private val _micUnavailable = MutableStateFlow(false)
    val micUnavailable: StateFlow<Boolean> = _micUnavailable
    private val _micSilenced = MutableStateFlow(false)
    val micSilenced: StateFlow<Boolean> = _micSilenced

    // Tracks whether the system silenced this app's recording.
    private val recordingWatch: AudioManager.AudioRecordingCallback =
        object : AudioManager.AudioRecordingCallback() {
            // A null list becomes empty through orEmpty, which yields false. With two
            // configurations where only one has isClientSilenced set, any() returns true and the
            // flag reads silenced. Each callback replaces the value rather than merging it with
            // the previous one.
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
                _micSilenced.value = configs.orEmpty().any { it.isClientSilenced }
            }
        }

    // These handlers default to no-ops, so events raised before real handlers are assigned are
    // dropped instead of failing on null.
    private var onLocalSdp: (String, String, Int) -> Unit = { _, _, _ -> }
    private var onLocalIce: (String, String, Int, Int) -> Unit = { _, _, _, _ -> }
    private var onGiveUp: (Boolean) -> Unit = {}
    private var onCellularHold: (Boolean) -> Unit = {}
    // Handler bound to the main looper; a Runnable posted through it runs on the main thread,
    // whatever thread posted it.
    private val main = Handler(Looper.getMainLooper())

    private val audio =
        ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Native WebRTC setup is deferred until first use.
    private val egl by lazy { EglBase.create() }
    // PeerConnectionFactory.initialize must run before builder(), and keeping both inside one lazy
    // block guarantees that order and runs them only once. The two true arguments to
    // DefaultVideoEncoderFactory enable the Intel VP8 encoder and H.264 High Profile. Encoder and
    // decoder share the EGL context, so the first access to factory also creates egl.
    private val factory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions()
        )
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }
    // Typed as Lazy rather than delegated with by, so code can ask isInitialized() without
    // creating a SurfaceViewRenderer and the EGL context just to check. Each renderer is
    // initialised with the shared EGL context and no renderer events.
    private val localRendererLazy: Lazy<SurfaceViewRenderer> = lazy {
        SurfaceViewRenderer(ctx).apply { init(egl.eglBaseContext, null) }
    }
    private val remoteRendererLazy: Lazy<SurfaceViewRenderer> = lazy {
        SurfaceViewRenderer(ctx).apply { init(egl.eglBaseContext, null) }
    }
    // Compose snapshot state: composables that read these flags recompose when they change, unlike
    // the plain var fields around them.
    private var localFrame by mutableStateOf(false)
    private var remoteFrame by mutableStateOf(false)

    private var pc: PeerConnection? = null
    private var pcId = 0
    private var track: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private val pending = RemoteIceQueue<IceCandidate>()
    private var iceAddErrors: IceAddErrors? = null
    private val iceAddedForTests = mutableListOf<String>()
    private var servers: List<JSONObject>? = null
    private var maxStage = 0
    private var generation = 0
    private var negotiatedGeneration = 0
    private var routeUrlNodes: HashMap<String, String>? = null
    private var ownBy: OwnNodeBy? = null
    private var phoneVpn: () -> Boolean = { false }
    private val vpnVerdict = VpnVerdict()
    private val ownTrace = OwnPathTrace()
    private val retired = mutableListOf<PeerConnection>()
    private val heldIce = mutableListOf<Pair<IceCandidate, Int>>()

    private var dialFor: String? = null
    private var isCaller = false

    // All call-control and audio-route flags start false, so a fresh instance describes an
    // unmuted, unheld call on the default output with no SCO link.
    private var muted = false
    private var held = false
    private var heldByCellular = false
    private var peerHeld = false
    private var holdLocalIce = false
    private var talkedThisCall = false
    private var speakerOn = false
    private var autoSpeaker = false
    private var btSco = false
    private var scoConnected = false

    private var capturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var remoteAudio: AudioTrack? = null
    private var remoteVideo: VideoTrack? = null
    private var remoteShape: VideoShape? = null
    private var remoteShapeWatch: ShapeWatch? = null
    private var localWatch: FrameWatch? = null
    private var remoteWatch: FrameWatch? = null
    private var watching = false
    private var videoLadder: VideoLadder? = null
    private val videoLadderLines = mutableListOf<String>()
    private var mediaVia = ""
    private val _vpnVideoLimit = MutableStateFlow<VpnVideoLimit?>(null)
    val vpnVideoLimit: StateFlow<VpnVideoLimit?> = _vpnVideoLimit
    private val vpnVideoLines = mutableListOf<String>()
    private var vpnApplied: VpnVideoLimit? = null
    private var vpnVideo: VpnVideoLimit? = null

    /** Test seam: wraps the video encoder factory. */
    internal var videoEncoderFactoryForTests: ((VideoEncoderFactory) -> VideoEncoderFactory)? = null
    internal var videoCapturerForTests: (() -> VideoCapturer)? = null
    internal var codecOrderForTests:
        ((List<RtpCapabilities.CodecCapability>) -> List<RtpCapabilities.CodecCapability>)? = null
    internal var codecChoiceForTests: VideoCodecPref.Choice? = null
    internal var degradationForTests: RtpParameters.DegradationPreference? = null
    internal var libraryDegradationForTests = false
    internal var videoRampDisabledForTests = false
    internal var ladderSetParamsFailsForTests = false
    internal var replaceFailsForTests = false
    internal var setConfigFailsForTests = false
    internal var cameraOpensForTests = 0
    internal var clearsForTests = 0
    internal var newConnectionsForTests = 0
    internal var ownFallbacksForTests = 0
    internal var restartAdvancesForTests = 0
    internal var softRestartsForTests = 0
    internal var steerMergedForTests = 0
    internal var steerRestartsForTests = 0
    internal var commRequestForTests: String? = null
    internal var viaForTests: String? = null

    // softSerial = 0 is a named argument and passes the literal 0, not the field softSerial
    // declared below, even though both share a name.
    private val restartRunnable = Runnable { softRestart(softSerial = 0) }

    // giveUpRunnable and connectGiveUpRunnable both call cleanup(failed = true) but are separate
    // objects. Handler removal matches by instance, so cancelling one pending post leaves the
    // other scheduled.
    private val giveUpRunnable = Runnable {
        cleanup(failed = true)
    }

    private var signalingUp: () -> Boolean = { false }
    private var audioRepairState: AudioRepair.State? = null
    private val fixLines = mutableListOf<String>()

    private var ownRelayNode: String? = null
    private var ownConnected = false
    private var ownSerial = 0
    private var ownStartMs = 0L
    private var routeStartMs = 0L
    private var routeConnectedMs: Long? = null
    private var routeRelaySeen = false
    private var routeRelayNode: String? = null
    private var routeNodeNow: String? = null
    private var routePairNow: String? = null
    private var routePairEvents = 0
    private var routeOkPending = false
    private var routeSerial = 0
    private var routeViaRestart = false
    private var routeBySystem: ((Boolean) -> Unit)? = null
    private var lastSoftRestartMs: Long? = null
    private var lastNetRestartMs: Long? = null
    private var softPending: String? = null
    private var softSerial = 0
    private var observerSerial = 0
    private var remoteIceCount = 0
    private var pairCandGen = 0
    private var lostAt = 0L
    private var lastAvailOutBps: Double? = null
    private var lastStopLine: String? = null
    private var steerPref: PhysNet? = null
    private val routeLines = mutableListOf<String>()

    private var statsCallId: String? = null
    private var statsNodes: Map<String, String>? = null
    private var statsRemoteHosts: Map<String, String>? = null
    private var callStats: CallStatsLog? = null
    private var thermalSource: ThermalSource? = null
    private var thermUnlisten: (() -> Unit)? = null
    // One fixed instance, so every post and removal of the stats poll refers to the same Runnable.
    private val statsRunnable = Runnable { pollStats() }
    private val statsLines = mutableListOf<String>()

    private val vpnProbe = VpnProbeController()
    private val vpnSteer = VpnSteer()
    private var iceConnectedNow = false
    private var routeRestartTried = false
    private var routeStep: RouteStep? = null
    private var relayOnlyForCheck = false

    private var lastSummaryForTests: CallSummary? = null

    internal var onCallSummary: ((CallSummary) -> Unit)? = null

    private var diagPath: DiagPath? = null
    private var diagSwitchPending = false
    private var diagTrace: DiagCalleeTrace? = null
    // Defaults to a lambda returning an empty string until another supplier is assigned.
    private var diagNet: () -> String = { "" }
    private val diagLines = mutableListOf<String>()

    private val connectGiveUpRunnable = Runnable { cleanup(failed = true) }

    private var vcodecLoggedAt = 0L
    private val vcodecLines = mutableListOf<String>()
    private val videoShapeLines = mutableListOf<String>()
    // Like statsRunnable, a stable instance, so a pending relayout can be cancelled or posted
    // again without leaving duplicate copies.
    private val relayoutLater = Runnable { relayout() }

    private var chosenId: String? = null
    private var commListener: Any? = null
    private var setConfigurationCalls = 0
    private var trailDevicesPrimed = false
    private var trailMode: Int? = null
    private var trailModeListener: Any? = null

    private val trailDevices = object : AudioDeviceCallback() {}

    // Of the camera events only onCameraOpening does anything: it counts opens in
    // cameraOpensForTests, so a test can tell how many times the camera was (re)opened. Errors,
    // freezes and disconnects are ignored here.
    private val cameraEvents = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(errorDescription: String?) {}
        override fun onCameraDisconnected() {}
        override fun onCameraFreezed(errorDescription: String?) {}
        override fun onCameraOpening(cameraName: String?) {
            cameraOpensForTests++
        }
        override fun onFirstFrameAvailable() {}
        override fun onCameraClosed() {}
    }

    // Calls vpnSteer.reevaluateCellularHold() each time it runs; nothing in this Runnable
    // schedules it again.
    private val cellularWatch = Runnable { vpnSteer.reevaluateCellularHold() }

    private var viaSampled = false

    private var externalOutput: () -> Boolean = { false }
    // Starts as an empty output list with no selected output.
    private val _outputs = MutableStateFlow<Pair<List<AudioOutput>, AudioOutput?>>(Pair(emptyList(), null))
    val outputs: StateFlow<Pair<List<AudioOutput>, AudioOutput?>> = _outputs

    private val deviceCallback = object : AudioDeviceCallback() {}

    // Follows the Bluetooth SCO audio link state.
    private val scoReceiver = object : BroadcastReceiver() {
        // A null intent returns early and leaves scoConnected unchanged. A missing extra yields
        // -1, which matches no SCO state, so scoConnected becomes false. Only
        // SCO_AUDIO_STATE_CONNECTED sets it true, so a connecting or error state also clears it.
        override fun onReceive(context: Context?, intent: Intent?) {
            val scoState = intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) ?: return
            scoConnected = scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED
        }
    }

    // Drops the SCO route if the headset never connected.
    private val scoTimeout = Runnable { if (!scoConnected) btSco = false }

    private var encTrace: EncoderTrace? = null
    private val encoderLines = mutableListOf<String>()
    private val pairClock = PairConnClock()
    private val pairLines = mutableListOf<String>()
}
