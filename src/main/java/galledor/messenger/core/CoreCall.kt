/*
 * Declares CoreCall, a CallPort implementation that holds a call's collaborators (link, media,
 * sounds, history, UI and system hooks) together with the mutable state kept between its calls.
 * micGranted, myId, foreground and the clocks are functions, so each read gets a current value
 * rather than one fixed at construction. All hold, show, timeout and queue durations arrive from
 * the constructor as millisecond Longs. Pending asynchronous work is kept as Job fields and Job
 * maps. Handled keys are remembered in sets and ordered maps.
 */
package galledor.messenger.core

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import galledor.messenger.ui.AudioOutput
import galledor.messenger.ui.AudioProblem
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.VideoOffer

class CoreCall(
    internal val link: ChatLink,
    private val scope: CoroutineScope,
    private val names: Names,
    private val media: CallMedia,
    private val sounds: CallSounds,
    private val history: CoreCallHistory,
    private val micGranted: () -> Boolean,
    private val myId: () -> String,
    private val videoOfferTimeoutMs: Long,
    private val ui: CallUi,
    private val foreground: () -> Boolean,
    internal val system: CallSystem,
    private val audioSilenceMs: Long,
    private val audioCheckMs: Long,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    internal val serverClock: ServerClock,
    private val vpnHintHoldMs: Long,
    internal val vpnHintShowMs: Long,
    private val vpnVideoHintShowMs: Long,
    private val vpnDialHintShowMs: Long,
    private val createQueueMs: Long,
) : CallPort {

    /**
     * Bundles the two values behind lateCancel: a target string and a Long time. Its empty body
     * adds nothing beyond the constructor properties.
     */
    private class LateCancel(val to: String, val at: Long) { }

    private var acceptSent: Pair<String, String>? = null
    private var audioProblem: AudioProblem? = null
    private var audioWatch: Job? = null
    internal var call: CallInfo? = null
    private var callEndLogged: String? = null
    private var chosenOutput: String? = null
    private var clearJob: Job? = null
    private var connForeign: Boolean? = null
    private var connectedAt: Long? = null
    private var createFor: Pair<String, String>? = null
    private var diagCallId: String? = null
    private var diagIgnoredFor: String? = null
    private var dialedFor: String? = null
    private var endSrc: CallEndSource? = null
    private var getStateEventId: String? = null
    private var heldInvite: JSONObject? = null
    private var lastTapToScreenMs: Long? = null
    private var lateCancel: LateCancel? = null
    private var mediaFor: String? = null
    private var noticeFailed: String? = null
    private var offerJob: Job? = null
    private var onCallBoundary: (() -> Unit)? = null
    private var onCreateFailed: ((String) -> Unit)? = null
    private var ongoingFor: String? = null
    private var ongoingVideo: Pair<String, Boolean>? = null
    private var ownRelayFor: Pair<String, String>? = null
    private var ownRingFor: String? = null
    /**
     * Both flags start false, so a fresh instance treats the peer's camera as running and the peer
     * as not on hold.
     */
    private var peerCameraPaused = false
    private var peerOnHold = false
    /**
     * Internal, like the other non-private fields, so code elsewhere in the same module can read
     * and reset it. pendingAcceptJob beside it keeps the matching Job reference.
     */
    internal var pendingAccept: String? = null
    internal var pendingAcceptJob: Job? = null
    internal var pendingCreate: PendingCreate? = null
    private var pendingReject: String? = null
    internal var reconciling = false
    private var routeLogged: Pair<String, String>? = null
    private var routeVpnNode: String? = null
    private var screenAlias: Pair<String, String>? = null
    private var sentCamera: SentCamera? = null
    private var sentHold: Pair<String, Boolean>? = null
    internal var shownIncoming: String? = null
    private var systemSpeaker: Boolean? = null
    private var systemVideo: Pair<String, SystemVideo>? = null
    private var videoDeclined = false
    private var videoOffer: VideoOffer? = null
    private var vpnDialHideJob: Job? = null
    private var vpnDialHintFor: String? = null
    internal var vpnHideJob: Job? = null
    internal var vpnHint = false
    private var vpnHintCall: String? = null
    private var vpnHoldJob: Job? = null
    private var vpnVideo: VpnVideoLimit? = null
    private var vpnVideoHideJob: Job? = null
    private var vpnVideoHint = false
    private var vpnVideoHintCall: String? = null

    // Set up during construction.
    private val available: Boolean
    /**
     * A MutableStateFlow always holds exactly one value and hands the latest one to each new
     * collector, so a CallSnapshot must exist before anyone collects.
     */
    private val _current: MutableStateFlow<CallSnapshot>
    val updates: Flow<CallSnapshot>
    private var iceServers: List<JSONObject> = emptyList()
    /**
     * Adding a key that is already present leaves these sets unchanged, so a repeated key is
     * stored only once.
     */
    private val seenInvited = HashSet<String>()
    private val stateSyncSeen = HashSet<String>()
    private var peerCameraOn = false
    private val audioFlow: AudioFlow
    internal val recent: RecentCalls
    /**
     * The map only stores Job references. Removing or replacing an entry does not cancel the Job
     * it held.
     */
    internal val pushExpiry = HashMap<String, Job>()
    private val inviteExpiresAt = HashMap<String, Long>()
    private var diagAllowed = false
    private var developerUserId: (() -> String)? = null
    private val diagLines = mutableListOf<String>()
    /**
     * In its default mode a LinkedHashMap iterates in first-insertion order. Putting an existing
     * key again updates its value but keeps its original position, so the oldest entries come
     * first.
     */
    private val pushSeen = LinkedHashMap<String, Long>()
    private val seenReported = HashSet<String>()
    private val socketSeenJobs = HashMap<String, Job>()
    private val pendingFinals = LinkedHashMap<String, PendingFinal>()
    /**
     * The value pairs a PeerRef with a Boolean under the same string key.
     */
    internal val systemIncoming = HashMap<String, Pair<PeerRef, Boolean>>()
    /**
     * The value pairs a list of AudioOutput with one AudioOutput, held under a string key.
     */
    private val systemOutputs = HashMap<String, Pair<List<AudioOutput>, AudioOutput>>()
    private val vpnHintLines = mutableListOf<String>()
    private val vpnVideoHintLines = mutableListOf<String>()
    private val vpnVideoHintOffLines = mutableListOf<String>()
    private val audioRouteLines = mutableListOf<String>()
    private var helloIce: List<JSONObject> = emptyList()
    private val systemEvents: SystemEvents
    private var pendingRejectSrc: CallEndSource? = null
    private val callEndLines = mutableListOf<String>()

    /**
     * The via labels are const, so they can be used in when branches and other constant contexts.
     */
    companion object {
        const val VIA_SOCKET = "socket"
        const val VIA_PUSH = "push"
    }
}
