/*
 * Coordinates one tracked call between the chat link, the media engine and Android system
 * telephony, and exposes it to the UI as a flow of snapshots. Server messages for state, SDP, ICE,
 * video, hold, camera, acks and errors arrive through handlers registered on the link. Media
 * callbacks send local SDP and ICE back out. Changes in the media flows, in the user id and in
 * system commands all call refresh(). The call, ongoingFor and shownIncoming fields are shared by
 * all these paths, and system commands are accepted only through systemEvents, which is attached
 * after the object is built.
 */
package galledor.messenger.core

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import galledor.messenger.ui.AudioOutput
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.PeerRef

/**
 * Building an instance subscribes it to the link and to media at once, because the init blocks run
 * during construction. Every use of sounds, ui and system in this class goes through a safe call,
 * so an instance without them still works.
 */
class CoreCall(
    internal val link: ChatLink,
    private val scope: CoroutineScope,
    private val names: Names,
    private val media: CallMedia,
    private val sounds: CallSounds?,
    private val history: CoreCallHistory?,
    /** Есть ли у нас разрешение на микрофон. */
    private val micGranted: () -> Boolean,
    /** Наш id. */
    private val myId: () -> String,
    private val videoOfferTimeoutMs: Long,
    private val ui: CallUi?,
    private val foreground: () -> Boolean,
    internal val system: CallSystem?,
    /** Сколько тишины входящего потока считать пропажей звука. */
    private val audioSilenceMs: Long,
    /** Период наблюдения входящего звука во время разговора. */
    private val audioCheckMs: Long,
    /** Монотонные часы процесса. */
    private val clock: () -> Long,
    recentFile: File?,
    /** Настенные часы. */
    private val wallClock: () -> Long,
    /** Оценка настенных часов сервера. */
    internal val serverClock: ServerClock,
    private val vpnHintHoldMs: Long,
    internal val vpnHintShowMs: Long,
    private val vpnVideoHintShowMs: Long,
    private val vpnDialHintShowMs: Long,
    private val createQueueMs: Long,
) : CallPort {
    /**
     * Fixed at true; nothing here changes it.
     */
    val available: Boolean = true

    /**
     * Starts as null and is kept private, so only this class writes snapshots. As a StateFlow it
     * replays the latest value to each new collector of updates.
     */
    private val _current = MutableStateFlow<CallSnapshot?>(null)
    override val updates: Flow<CallSnapshot?> = _current

    /**
     * The single call tracked here. System handlers compare its id and state with the callId they
     * receive, and they ignore or redirect commands meant for any other call.
     */
    internal var call: CallInfo? = null
    /**
     * Id of the call shown as ongoing. The hold handler updates the ongoing UI only when it
     * matches.
     */
    private var ongoingFor: String? = null
    /**
     * Compared with the callId in silence(), so the volume key mutes a shown incoming call even
     * when call is not that call.
     */
    internal var shownIncoming: String? = null
    /** Громкая связь по данным системы; null — система ещё не сообщала. */
    private var systemSpeaker: Boolean? = null
    private var iceServers: List<JSONObject> = emptyList()
    private val seenInvited = HashSet<String>()
    private val stateSyncSeen = HashSet<String>()
    /** По умолчанию считаем камеру собеседника включённой. */
    private var peerCameraOn = true
    /**
     * Built with audioSilenceMs as its silence threshold.
     */
    private val audioFlow = AudioFlow(audioSilenceMs)
    /**
     * Built with 120,000 ms (2 × 60,000) and the optional file. showIncoming treats a non-null
     * kind(callId) as a call already known and skips the notice.
     */
    internal val recent = RecentCalls(2 * 60_000L, recentFile)
    internal val pushExpiry = HashMap<String, Job>()
    private val inviteExpiresAt = HashMap<String, Long>()
    /**
     * Defaults to whatever DevBuild.enabled() returns when the object is built.
     */
    private var diagAllowed = DevBuild.enabled()
    /**
     * Defaults to a lambda that yields null.
     */
    private var developerUserId: () -> String? = { null }
    private val diagLines: MutableList<String> = ArrayList()
    /**
     * A LinkedHashMap, so iteration follows insertion order.
     */
    private val pushSeen = LinkedHashMap<String, Long>()
    private val seenReported = HashSet<String>()
    private val socketSeenJobs = HashMap<String, Job>()
    /**
     * Also a LinkedHashMap, so entries keep the order they were added in.
     */
    private val pendingFinals = LinkedHashMap<String, PendingFinal>()
    /** Входящие, показанные системе: собеседник и признак видеозвонка. */
    internal val systemIncoming = HashMap<String, Pair<PeerRef, Boolean>>()
    /** Последние выводы звука, сообщённые системой по каждому вызову. */
    private val systemOutputs = HashMap<String, Pair<List<AudioOutput>, AudioOutput?>>()
    private val vpnHintLines: MutableList<String> = ArrayList()
    private val vpnVideoHintLines: MutableList<String> = ArrayList()
    private val vpnVideoHintOffLines: MutableList<String> = ArrayList()
    private val audioRouteLines: MutableList<String> = ArrayList()
    private var helloIce: List<JSONObject> = emptyList()

    init {
        scope.launch { media.outputs.collect { refresh() } }
        link.on("call.state") { onCallState(it) }
        link.on("call.sdp") { onCallSdp(it) }
        link.on("call.ice") { onCallIce(it) }
        link.on("call.video") { onCallVideo(it) }
        link.on("call.hold") { onCallHold(it) }
        link.on("call.camera") { onCallCamera(it) }
        // Two separate handlers are attached to "ack": onAckOne and onAckTwo.
        link.on("ack") { onAckOne(it) }
        link.on("ack") { onAckTwo(it) }
        link.on("error") { onError(it) }

        // Assigned here so local media events come back through this instance's handlers.
        media.onLocalSdp = { callId, type, sdp -> onLocalSdp(callId, type, sdp) }
        media.onLocalIce = { callId, candidate, sdpMid, lineIndex ->
            onLocalIce(callId, candidate, sdpMid, lineIndex)
        }
        media.onGiveUp = { callId -> onGiveUp(callId) }
        scope.launch { media.state.collect { refresh() } }
        scope.launch { media.video.collect { refresh() } }
        scope.launch { media.micUnavailable.collect { refresh() } }
        scope.launch { media.micSilenced.collect { refresh() } }
        scope.launch { media.vpnStatus.collect { refresh() } }
        scope.launch { media.vpnVideoLimit.collect { refresh() } }
        media.onCellularHold = { held -> onCellularHold(held) }
        scope.launch { link.userId.collect { refresh() } }
    }

    // Команды системной телефонии Android: кнопки гарнитуры, удержание, маршрут звука.
    private val systemEvents = object : CallSystemEvents {
        // Shows nothing if no pending system entry exists for the id, because the call has already
        // gone.
        override fun showIncoming(callId: String) {
            val pending = systemIncoming[callId]
            if (pending == null) {
                CoreLog.i("CALL", "система: показ входящего ${short_(callId)} — вызова уже нет")
                return
            }
            val (peer, video) = pending
            val c = call
            // Example: if the call is tracked with state "accepted", or recent.kind returns a
            // value, no notice appears. If there is no call, a different call or the same call
            // still "invited", the notice is shown.
            if (recent.kind(callId) == null && (c == null || c.id != callId || c.state == "invited")) {
                showNotice(callId, peer, video)
            }
        }

        override fun answer(callId: String) {
            CoreLog.i(
                "CALL",
                "система: «Ответить» ${short_(callId)} (гарнитура, машина или окно Android)",
            )
            // Passes the system button press on to acceptWhenReady.
            acceptWhenReady(callId)
        }

        override fun reject(callId: String) {
            CoreLog.i("CALL", "система: «Отклонить» ${short_(callId)}")
            // bySrc runs the block with SYSTEM as its end source.
            bySrc(CallEndSource.SYSTEM) { rejectWhenReady(callId) }
        }

        override fun end(callId: String) {
            CoreLog.i("CALL", "система: «Завершить» ${short_(callId)}")
            CallAudioTrail.note("telecom_disconnect")
            // The call is read before bySrc so the block decides on the call as it was when the
            // command arrived.
            val c = call
            bySrc(CallEndSource.SYSTEM) {
                if (c != null && c.id == callId) {
                    if (c.state != "ended") {
                        // Qualified so it reaches the outer no-argument end() rather than this
                        // end(callId) override.
                        this@CoreCall.end()
                    }
                } else {
                    rejectWhenReady(callId)
                }
            }
        }

        override fun hold(callId: String, held: Boolean) {
            val c = call
            // Acts only on the matching accepted call and only when the hold state really changes,
            // so a repeated system command does not resend hold to the peer.
            if (c?.takeIf { it.id == callId && it.state == "accepted" } == null || media.held == held) return
            media.held = held
            CallAudioTrail.note("hold($held)")
            if (held) {
                CoreLog.e(
                    "CALL",
                    "вызов ${short_(callId)} на удержании: ответили на обычный звонок — микрофон и звук разговора выключены",
                )
            } else {
                CoreLog.i("CALL", "вызов ${short_(callId)} снят с удержания — разговор продолжается")
            }
            // The peer is told first. The ongoing UI is updated only when our id is known and this
            // call is the one shown as ongoing.
            sendHold(callId, held)
            val mine = me()
            if (mine != null && ongoingFor == callId) {
                call?.let { info ->
                    ui?.ongoingHeld(callId, peerOf(info, mine), info.mediaType == "video", held)
                }
            }
            refresh()
        }

        override fun failed(callId: String, outgoing: Boolean) {
            // An outgoing failure cancels and ends the call only while it is still "invited". In
            // any other state the command is ignored.
            if (outgoing) {
                call?.takeIf { it.id == callId && it.state == "invited" }?.let { info ->
                    act("call.cancel", info.id)
                    endLocally(
                        "failed",
                        "Android не разрешил звонок: идёт обычный или экстренный звонок",
                        src = CallEndSource.OTHER_CALL,
                    )
                }
                return
            }
            CoreLog.e(
                "CALL",
                "входящий ${short_(callId)}: Android не принял вызов (идёт экстренный вызов) — отклоняю",
            )
            bySrc(CallEndSource.OTHER_CALL) { rejectWhenReady(callId) }
        }

        override fun silence(callId: String) {
            // The ringing sound stops only for our own invited call. The incoming UI is silenced
            // only when this id is the one shown.
            val ringing = call?.id == callId && call?.state == "invited"
            if (!ringing && shownIncoming != callId) return
            if (ringing) {
                sounds?.stop()
            }
            if (shownIncoming == callId) {
                ui?.silenceIncoming(callId)
            }
            CoreLog.i("CALL", "мелодия входящего ${short_(callId)} выключена кнопкой громкости")
        }

        override fun route(callId: String, speaker: Boolean, bluetooth: Boolean) {
            if (call?.id != callId) return
            // Logs only when the speaker flag changes. The bluetooth flag affects only the log
            // text, and systemSpeaker is stored even when it is unchanged.
            if (systemSpeaker != speaker) {
                CoreLog.i(
                    "CALL",
                    "звук: " + when {
                        speaker -> "громкая"
                        bluetooth -> "Bluetooth"
                        else -> "трубка или проводная гарнитура"
                    },
                )
            }
            systemSpeaker = speaker
            refresh()
        }

        override fun mute(callId: String, muted: Boolean) {
            // Applies and refreshes only on an actual change, so repeated headset commands do
            // nothing.
            if (call?.id == callId && media.muted != muted) {
                media.muted = muted
                CoreLog.i("CALL", "микрофон ${if (muted) "выключен" else "включён"} системой (гарнитура)")
                refresh()
            }
        }

        override fun outputs(callId: String, list: List<AudioOutput>, current: AudioOutput?) {
            // The outputs are stored before the id check, so lists for a call that is not the
            // current one are still remembered. A log line is written only when the current output
            // differs from the last one reported.
            val previous = systemOutputs.put(callId, list to current)
            if (call?.id != callId) return
            if (previous?.second != current) {
                CoreLog.i("CALL", "звук: сейчас ${AudioOutputs.describe(current)} (доступно ${list.size})")
            }
            fallbackIfGone(list)
            refresh()
        }
    }

    init {
        // Kept in a separate init placed after systemEvents, because initializers run in source
        // order. An earlier block would read systemEvents before it was assigned.
        system?.events = systemEvents
    }

    /**
     * Defaults to UI as the end source.
     */
    private var pendingRejectSrc: CallEndSource = CallEndSource.UI
    private val callEndLines: MutableList<String> = ArrayList()

}
