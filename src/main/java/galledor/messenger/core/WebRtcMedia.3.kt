package galledor.messenger.core

import android.content.Context
import android.media.AudioManager
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.VideoCapturer
import galledor.messenger.ui.AudioOutput

class WebRtcMedia(private val ctx: Context) : CallMedia {
    private val app = ctx.applicationContext
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * A non-null pc means media is running: prepare, unprepare and dialVideo then leave things
     * alone, and the give-up runnable acts only in that case.
     */
    private var pc: PeerConnection? = null
    private var capturer: VideoCapturer? = null
    private var steerPref: PhysNet? = null
    private var diagTrace: DiagCalleeTrace? = null
    /**
     * Passed to MediaLimits.connectGiveUp, so whether the give-up check ends the call depends on
     * whether this call has already talked.
     */
    private var talkedThisCall = false

    private var autoSpeaker = false
    private var speakerOn = false
    private var btSco = false
    private var scoConnected = false
    private var chosenId: String? = null
    /**
     * Set to "clear" when undial releases the route it took, so tests can see the audio route was
     * let go.
     */
    private var commRequestForTests: String? = null

    /** Call id of the outgoing video call that is ringing without media yet. */
    private var dialFor: String? = null

    private val _video = MutableStateFlow(VideoInfo())
    /**
     * Holds the list of outputs and the chosen one; the empty list paired with null means no
     * outputs and no choice, which is what undial restores.
     */
    private val _outputs = MutableStateFlow<Pair<List<AudioOutput>, AudioOutput?>>(emptyList<AudioOutput>() to null)

    var onCallSummary: ((CallSummary) -> Unit)? = null

    var lastSummaryForTests: CallSummary? = null
        private set

    internal var thermalSource: ThermalSource = ThermalSource.Default

    val statsLines: MutableList<String> = ArrayList()

    // Probe outcomes are handed to the steering logic.
    internal val vpnProbe = VpnProbeController(app) { vpnSteer.onOutcome(it) }

    override val vpnStatus: StateFlow<VpnStatus> get() = vpnProbe.status

    internal val steerPrefForTests: PhysNet? get() = steerPref

    internal var steerRestartsForTests = 0
        private set

    internal var setConfigFailsForTests = false

    internal val vpnSteer = VpnSteer()

    var diagPath: DiagPath? = null
        private set

    var diagSwitchPending = false
        private set

    var negotiatedGeneration = 0
        private set

    var iceConnectedNow = false
        private set

    val diagCalleeNow: Boolean get() = diagTrace != null

    var diagNet: () -> String = { "" }

    val diagLines: MutableList<String> = ArrayList()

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

    internal var cameraOpensForTests = 0
        private set

    internal val cameraOpenForTests: Boolean get() = capturer != null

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
}
