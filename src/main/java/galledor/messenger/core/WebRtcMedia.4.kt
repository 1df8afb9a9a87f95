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
package galledor.messenger.core

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

class WebRtcMedia(
    private val context: Context,
) : CallMedia {

    /**
     * Starts at IDLE; start sets it to CONNECTING only after the connection and the audio track
     * exist.
     */
    private val _state = MutableStateFlow(MediaState.IDLE)

    /**
     * Timer callbacks, the recording callback and choseVia's result all run on the main looper
     * through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var pc: PeerConnection? = null
    private var track: AudioTrack? = null
    private var audioSource: AudioSource? = null

    /**
     * Taken from the observer in start, right after the connection is created.
     */
    private var pcId = 0

    /**
     * Call id being dialled; start compares it with its callId to decide whether to keep the
     * output chosen while dialling.
     */
    private var dialFor: String? = null

    private var isCaller = false
    private var steerPref: PhysNet? = null
    private var lastSummaryForTests: CallSummary? = null
    private var callStats: CallStatsLog? = null
    private val statsLines = mutableListOf<String>()
    private var statsCallId: String? = null
    private var statsNodes: Map<String, String> = emptyMap()
    private var statsRemoteHosts: Map<String, String> = emptyMap()
    private val pending: RemoteIceQueue<IceCandidate>
    private lateinit var servers: List<JSONObject>

    private var iceAddErrors = IceAddErrors()
    private val iceAddedForTests = mutableListOf<String>()
    private var remoteIceCount = 0
    private var talkedThisCall = false

    private var generation = 0

    /**
     * Defaults to 2 per call; start raises it to 4 when the route plan begins at step C.
     */
    private var maxStage = 2

    /**
     * Nonzero while the connection counts as lost; a "lost" own-relay timer gives up the node only
     * if this is still nonzero when it fires.
     */
    private var lostAt = 0L

    private val vpnProbe: VpnProbeController
    private val vpnSteer: VpnSteer

    private var newConnectionsForTests = 0

    private var restartAdvancesForTests = 0

    private var setConfigurationCalls = 0

    private var relayOnlyForCheck = false

    private var vpnApplied: VpnVideoLimit? = null

    private val videoLadderLines = mutableListOf<String>()

    private var ownRelayNode: String? = null

    private var ownBy = OwnNodeBy.COUNTRY

    /**
     * Raised by start, ownTimer, ownFailed and ownStopped; a pending own timer acts only while its
     * captured value still matches.
     */
    private var ownSerial = 0

    private var ownStartMs = 0L

    private var ownConnected = false
    private var ownFallbacksForTests = 0
    private var pairCandGen = 0
    private var diagSwitchPending = false

    private var routeRelayNode: String? = null

    private var routeStep: RouteStep? = null

    private var routeSerial = 0

    private var routeViaRestart = false

    private val diagLines = mutableListOf<String>()
    private val fixLines = mutableListOf<String>()

    private var diagPath: DiagPath? = null
    private var diagTrace: DiagCalleeTrace? = null

    private var iceConnectedNow = false

    private var negotiatedGeneration = 0

    private val ownTrace = OwnPathTrace()

    var routeBySystem: ((Boolean) -> Unit)? = null

    private val routeLines = mutableListOf<String>()

    private val pairClock = PairConnClock()

    private val pairLines = mutableListOf<String>()

    private var heldByCellular = false

    private var thermUnlisten: (() -> Unit)? = null

    /**
     * AudioRecordingCallback exists only from API 24 (N), so older devices get null and nothing is
     * registered; each recording change reapplies the own output.
     */
    private val recordingWatch =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) null
        else object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(
                configs: MutableList<AudioRecordingConfiguration>?
            ) {
                reapplyOwnOutput()
            }
        }

    private val vpnVideoLines = mutableListOf<String>()

    private val connectGiveUpRunnable: Runnable
    private val cellularWatch: Runnable

    private val vcodecLines = mutableListOf<String>()
    private var vcodecLoggedAt = 0L

    private var encTrace = EncoderTrace()
    private val encoderLines = mutableListOf<String>()

    internal var codecChoiceForTests: VideoCodecPref.Choice? = null

    private companion object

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
            main.postDelayed(cellularWatch, 500L)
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
        main.postDelayed(connectGiveUpRunnable, 30000L)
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
        }, 6000L)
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
}
