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
package galledor.messenger.core

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import galledor.messenger.ui.AudioOutput

class WebRtcMedia(
    private val ctx: Context,
    private val uid: String,
    private var callStats: CallStatsLog? = null,
) : CallMedia {
    private val main = Handler(Looper.getMainLooper())
    private val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val pending = RemoteIceQueue<IceCandidate>()
    private var iceAddErrors = IceAddErrors()
    private var servers: List<JSONObject> = emptyList()
    /**
     * Highest server "stage" allowed when there is no route step, no diagnostic path and no own
     * node. expandStage raises it one at a time, up to 4.
     */
    private var maxStage = 0
    private var routeStep: RouteStep? = null
    private var steerPref: PhysNet? = null
    private val vpnProbe = VpnProbeController(uid, main)
    private val vpnSteer = VpnSteer(onFinished = { vpnProbe.finished() })
    private var routeRelayNode: String? = null
    private var ownRelayNode: String? = null
    /**
     * Maps each ICE URL to the "node" of the server entry it came from. makeConfig rebuilds it on
     * every call, and stop empties it.
     */
    private var routeUrlNodes: HashMap<String, String> = HashMap()
    private val ownTrace = OwnPathTrace()
    /**
     * Earlier peer connections. stop disposes them together with pc.
     */
    private val retired = mutableListOf<PeerConnection>()
    private var pcId = 0
    private var dialFor: String? = null
    private var diagPath: DiagPath? = null
    private var diagTrace: DiagCalleeTrace? = null
    private var diagSwitchPending = false
    private var holdLocalIce = false
    /**
     * Local candidates with an Int, collected while holdLocalIce is set. stop clears both.
     */
    private val heldIce = mutableListOf<Pair<IceCandidate, Int>>()
    private var statsCallId: String? = null
    private var onCallSummary: ((CallSummary) -> Unit)? = null
    private var lastStopLine: String? = null
    private var lastSummaryForTests: CallSummary? = null
    /**
     * A single Runnable instance, so main.removeCallbacks can find and remove it by identity.
     */
    private val relayoutLater = Runnable { relayoutLocal() }
    private var iceConnectedNow = false
    private var relayOnlyForCheck = false
    private var isCaller = false
    private var vpnApplied: VpnVideoLimit? = null
    private var autoSpeaker = false
    private var btSco = false
    private var scoConnected = false
    private var speakerOn = false
    private var chosenId: String? = null
    private var lostAt = 0L
    private var talkedThisCall = false
    private var thermUnlisten: (() -> Unit)? = null
    private var routeNodeNow: String? = null
    private var pc: PeerConnection? = null
    private var track: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var capturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var remoteAudio: AudioTrack? = null
    private var remoteVideo: VideoTrack? = null
    private val _state = MutableStateFlow(MediaState.NONE)
    private val _video = MutableStateFlow(VideoInfo())
    private val _micUnavailable = MutableStateFlow(false)
    private val _micSilenced = MutableStateFlow(false)
    private val _outputs = MutableStateFlow<Pair<List<AudioOutput>, AudioOutput?>>(emptyList<AudioOutput>() to null)

    // Reports when the system silences the microphone of this app
    private val recordingWatch: AudioManager.AudioRecordingCallback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                // If any configuration reports this client as silenced, the flag is true. An empty
                // list gives false.
                _micSilenced.value = configs.any { it.isClientSilenced }
            }
        } else null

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
                s.summary(now, endReason ?: "?", _video.value.isVideo()), routeStep) +
                " ${trail.logFields()} ${s.audioQuality().logFields()} ${s.thermal(now).logFields()}")
        }
        callStats?.let { s ->
            if (s.talkMs(now) >= 1_000L) {
                val summary = s.record(
                    statsCallId,
                    now,
                    System.currentTimeMillis(),
                    endReason ?: "?",
                    _video.value.isVideo(),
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
        setMuted(false)
        setHeld(false)
        setPeerHeld(false)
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
            iceConnectionReceivingTimeout = 2500
            iceCheckIntervalStrongConnectivityMs = 1000
            iceUnwritableTimeMs = 5000
            iceUnwritableMinChecks = 5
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
}
