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
import java.io.File
import kotlinx.coroutines.launch
import android.os.SystemClock
import kotlinx.coroutines.delay
import org.json.JSONArray
import java.util.UUID
import galledor.messenger.ui.MediaType
import java.util.Date
import kotlin.math.roundToLong
import galledor.messenger.ui.AudioOutputKind
import galledor.messenger.ui.CallDirection
import galledor.messenger.ui.CallEndReason
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallEndDetail

/** Как долго после отмены мы помним «вызов может прийти после отмены». */
private const val LATE_CANCEL_WINDOW_MS = 120_000L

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
    private val myId: () -> String?,
    private val videoOfferTimeoutMs: Long = CallTuning.VIDEO_OFFER_TIMEOUT_MS,
    private val ui: CallUi?,
    private val foreground: () -> Boolean,
    /** Системная интеграция звонков; null — без неё. */
    internal val system: CallSystem?,
    /** Сколько тишины входящего потока считать пропажей звука. */
    private val audioSilenceMs: Long = CallTuning.AUDIO_SILENCE_MS,
    /** Период наблюдения входящего звука во время разговора. */
    private val audioCheckMs: Long = CallTuning.AUDIO_CHECK_MS,
    /** Монотонные часы процесса. */
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    recentFile: File?,
    /** Настенные часы. */
    private val wallClock: () -> Long = System::currentTimeMillis,
    /** Оценка настенных часов сервера. */
    internal val serverClock: ServerClock,
    private val vpnHintHoldMs: Long = VpnProbeTuning.HINT_HOLD_MS,
    internal val vpnHintShowMs: Long = VpnProbeTuning.HINT_SHOW_MS,
    private val vpnVideoHintShowMs: Long = CallTuning.VPN_VIDEO_HINT_SHOW_MS,
    private val vpnDialHintShowMs: Long = CallTuning.VPN_DIAL_HINT_SHOW_MS,
    private val createQueueMs: Long = CallTuning.CREATE_QUEUE_MS,
) : CallPort {

    /**
     * Bundles the two values behind lateCancel: a target string and a Long time. Its empty body
     * adds nothing beyond the constructor properties.
     */
    /**
     * Callee address and clock() time of the cancel; lateCancelled compares at against
     * LATE_CANCEL_WINDOW_MS.
     */
    /**
     * Records a target id together with a time value.
     */
    private class LateCancel(val to: String, val at: Long) { }

    /** Наш ответ на вызов: id вызова и id события. */
    /**
     * Reset to null on every hello.ok, so whatever it records does not survive a reconnect.
     */
    /**
     * Последний отправленный call.accept как (call_id, результат отправки) —
     * повторное нажатие того же вызова второй call.accept не шлёт.
     */
    private var acceptSent: Pair<String, String>? = null

    /**
     * Reset by stopAudioWatch, which logs only when a problem was actually set.
     */
    /**
     * The last problem reported by AudioFlow. Each new sample is compared with it, so only changes
     * are logged.
     */
    private var audioProblem: AudioProblem? = null

    /** Корутина сторожа слышимости (см. [startAudioWatch]). */
    /**
     * onAudioBytes ignores every sample unless this job exists and is still active.
     */
    private var audioWatch: Job? = null

    /**
     * The single call tracked here. System handlers compare its id and state with the callId they
     * receive, and they ignore or redirect commands meant for any other call.
     */
    /** Текущий вызов. */
    /**
     * Matched by id to recognise a repeated push and to confirm that a replayed hold still belongs
     * to the current accepted call.
     */
    /**
     * Replaced only after onState's filters pass, so it always holds the newest accepted state for
     * one call id.
     */
    // The single tracked call; its state is one of the strings invited, accepted or ended.
    /** Текущий звонок, если есть. */
    /**
     * Current call; the states compared in this class are "invited", "accepted" and "ended".
     */
    /**
     * The current call. Its state string "accepted" is what allows audio sampling, video requests
     * and video relayout.
     */
    /**
     * The domain call. When it is null and nothing is pending, the snapshot becomes null.
     */
    // Текущий звонок (null — звонка нет).
    internal var call: CallInfo? = null

    // id звонка, для которого строка CALLEND уже записана: повторно она не пишется.
    private var callEndLogged: String? = null

    /** Устройство вывода, выбранное руками во время текущего звонка. */
    /**
     * The device id the user picked. fallbackIfGone clears it once that device disappears.
     */
    private var chosenOutput: String? = null

    /**
     * The delayed clear of an ended card. It is cancelled when a pending create takes the screen
     * and replaced whenever another ENDED refresh runs.
     */
    private var clearJob: Job? = null

    /**
     * Null means no verdict, either because the field was absent or because it failed to parse.
     * Every change is mirrored into media and triggers refresh.
     */
    private var connForeign: Boolean? = null

    /**
     * Set from System.currentTimeMillis, not from clock, on the first ACTIVE phase. Only the
     * ended-card clear job resets it.
     */
    private var connectedAt: Long? = null

    // Callee id and media type of a pending create; previousCallEnding falls back to an empty
    // callee and audio when this is null.
    /**
     * Holds the callee and media string ("audio" or "video") of the latest call that got past the
     * checks in place.
     */
    private var createFor: Pair<String, String>? = null

    /** Вызов, помеченный как служебный (diag). */
    private var diagCallId: String? = null

    /** Вызов, для которого флаг diag уже проигнорирован — в лог один раз. */
    private var diagIgnoredFor: String? = null

    /**
     * Call id whose outgoing video media dialVideo has started; together with mediaFor it stops
     * media being started twice.
     */
    private var dialedFor: String? = null

    /** Кто завершил звонок локально. */
    /** Источник завершения, если endLocally не получил свой. */
    // Источник завершения звонка; bySrc подменяет его на время своего блока.
    private var endSrc: CallEndSource? = null

    /** id нашего запроса состояния — его подтверждение запускает сверку. */
    /** Id последнего call.get_state, отправленного после hello.ok. */
    /**
     * Event id of a call.get_state request still waiting for an answer; while it is set, a further
     * held invite does not send another request.
     */
    private var getStateEventId: String? = null

    /**
     * Raw call.state of an invite that arrived during a conversation; cleared if that other call
     * ends first.
     */
    private var heldInvite: JSONObject? = null
    private var lastTapToScreenMs: Long? = null

    /**
     * Set only when a create expired after being sent at least once; a new place and sessionEnded
     * both clear it.
     */
    /**
     * Отмена ДО ответа сервера: вызов (call_id выдаёт сервер) может
     * прийти уже после неё. Живёт до прихода вызова этому адресату или таймаута.
     */
    private var lateCancel: LateCancel? = null
    private var mediaFor: String? = null
    private var noticeFailed: String? = null

    // Таймер ожидания ответа на предложение видео.
    private var offerJob: Job? = null
    var onCallBoundary: (() -> Unit)? = null

    /** Вызывается с кодом ошибки, если сервер не создал вызов. */
    var onCreateFailed: ((String) -> Unit)? = null

    /**
     * Id of the call shown as ongoing. The hold handler updates the ongoing UI only when it
     * matches.
     */
    private var ongoingFor: String? = null

    /**
     * The call id and the video flag last reported to ui for the ongoing call.
     */
    private var ongoingVideo: Pair<String, Boolean>? = null

    /** Собственный relay-узел, назначенный вызову: call_id → node. */
    // A call id paired with a relay node; react uses the node only for an accepted call with that
    // same id.
    private var ownRelayFor: Pair<String, String>? = null
    private var ownRingFor: String? = null

    /**
     * Both flags start false, so a fresh instance treats the peer's camera as running and the peer
     * as not on hold.
     */
    /** Камера собеседника приостановлена системой. */
    private var peerCameraPaused = false

    /**
     * The peer's hold flag. It is OR-ed with the local media hold before audio is judged.
     */
    /**
     * The peer flags only reach the snapshot through videoNow or the accepted state, so they have
     * no visible effect on an audio or unaccepted call.
     */
    // Собеседник поставил звонок на удержание.
    private var peerOnHold = false

    /**
     * Internal, like the other non-private fields, so code elsewhere in the same module can read
     * and reset it. pendingAcceptJob beside it keeps the matching Job reference.
     */
    /**
     * Call id the user accepted before its invited state arrived; onState accepts once that
     * invited comes and cancels pendingAcceptJob.
     */
    internal var pendingAccept: String? = null
    internal var pendingAcceptJob: Job? = null

    /** Наш `call.create`, ждущий ответа сервера. */
    /**
     * Non-null while call.create waits for the server; cancel and end check it before looking at
     * call.
     */
    // Outgoing call being created; shown until the domain call arrives.
    internal var pendingCreate: PendingCreate? = null

    /**
     * Call id the user rejected before its invited state arrived; pendingRejectSrc is passed to
     * bySrc when the reject is finally sent.
     */
    private var pendingReject: String? = null

    /** Идёт сверка состояния вызова с сервером. */
    internal var reconciling = false

    // Последний записанный маршрут звука: повтор той же пары не дублирует строку в CoreLog.
    private var routeLogged: Pair<String, String>? = null  // id call + kind

    /** Node an outgoing call rides, taken from hello.ok.config.route_vpn_node. */
    private var routeVpnNode: String? = null

    /**
     * Pairs the server call id with the call.create event id when that create was marked screen.
     */
    // Пара (id звонка, ключ экрана): экран может знать звонок под другим ключом.
    private var screenAlias: Pair<String, String>? = null

    // The camera state we last sent to peer; report again only on a change.
    private var sentCamera: SentCamera? = null

    /** Last hold we put on the wire, paired with its call id. */
    /**
     * Last hold state sent, as a pair of call id and held flag.
     */
    private var sentHold: Pair<String, Boolean>? = null

    /**
     * Compared with the callId in silence(), so the volume key mutes a shown incoming call even
     * when call is not that call.
     */
    internal var shownIncoming: String? = null

    /** Громкая связь по данным системы; null — система ещё не сообщала. */
    // Last known system speaker state; used when the outputs are unknown.
    private var systemSpeaker: Boolean? = null

    /**
     * Call id paired with the last SystemVideo reported for it, the baseline for change detection.
     */
    private var systemVideo: Pair<String, SystemVideo>? = null

    // Отказ от видео показывается несколько секунд.
    private var videoDeclined = false

    // Чьё предложение включить видео сейчас ждёт ответа.
    private var videoOffer: VideoOffer? = null
    private var vpnDialHideJob: Job? = null

    /**
     * When it equals the call id and a hint was already shown for that call, both hint methods
     * return the stored state unchanged.
     */
    // Звонок, для которого показана подсказка при наборе, и таймер её скрытия.
    private var vpnDialHintCall: String? = null  // id звонка
    internal var vpnHideJob: Job? = null

    // Debounced hint (vpnHintHoldMs), shown at most once per call.
    /**
     * Only one of the audio and video hint flags stays true: showing one kind clears the other and
     * cancels its hide job.
     */
    internal var vpnHint = false          // показана VPN-подсказка (аудио)

    /**
     * Id of the call the debounced hint was shown for. Once it equals a call's id, no new debounce
     * starts for that call, even after the hint is dropped.
     */
    /**
     * Blocks showing the same kind of hint twice under one call id.
     */
    private var vpnHintCall: String? = null      // id звонка, под которым показана подсказка

    /**
     * A non-null value means a debounce timer is running, so further refreshes do not start
     * another.
     */
    private var vpnHoldJob: Job? = null

    /** VPN-потолок видео из hello.ok.config.vpn_video. */
    // Видео-вариант VPN-подсказки.
    private var vpnVideo: VpnVideoLimit? = null
    private var vpnVideoHideJob: Job? = null

    // Video limit hint: shown at most once per call, for vpnVideoHintShowMs.
    private var vpnVideoHint = false
    private var vpnVideoHintCall: String? = null  // id звонка

    /**
     * Fixed at true; nothing here changes it.
     */
    override val available: Boolean = true

    /**
     * A MutableStateFlow always holds exactly one value and hands the latest one to each new
     * collector, so a CallSnapshot must exist before anyone collects.
     */
    /**
     * Starts as null and is kept private, so only this class writes snapshots. As a StateFlow it
     * replays the latest value to each new collector of updates.
     */
    /**
     * Published snapshot of the call; clearEnded resets it to null.
     */
    // Call state.
    private val _current = MutableStateFlow<CallSnapshot?>(null)
    override val updates: Flow<CallSnapshot?> = _current

    /** ICE-серверы звонка. */
    /**
     * Replaced only when the server sends a non-empty ice_servers array, so an empty array keeps
     * the earlier list.
     */
    private var iceServers: List<JSONObject> = emptyList()

    /**
     * Adding a key that is already present leaves these sets unchanged, so a repeated key is
     * stored only once.
     */
    /**
     * Ids seen as invited during this run; an accepted state for an id not in this set counts as
     * left over from an earlier run.
     */
    /**
     * One of the sources knownCall consults, together with the current call, recent calls and the
     * screen alias.
     */
    private val seenInvited = HashSet<String>()

    /**
     * Emptied on every hello.ok.
     */
    /** call_id, пришедшие в call.state; очищается перед сверкой call.get_state. */
    private val stateSyncSeen = HashSet<String>()

    /** По умолчанию считаем камеру собеседника включённой. */
    /** Собеседник включил камеру. */
    private var peerCameraOn = true

    /**
     * Built with audioSilenceMs as its silence threshold.
     */
    // Оценка того, идёт ли звук в обе стороны.
    private val audioFlow = AudioFlow(audioSilenceMs)

    /**
     * Built with 120,000 ms (2 × 60,000) and the optional file. showIncoming treats a non-null
     * kind(callId) as a call already known and skips the notice.
     */
    /** Недавние вызовы и их исход (завершён / принят). */
    internal val recent = RecentCalls(2 * 60_000L, recentFile)

    /**
     * The map only stores Job references. Removing or replacing an entry does not cancel the Job
     * it held.
     */
    /** Таймеры истечения входящих, пришедших push'ем. */
    internal val pushExpiry = HashMap<String, Job>()

    /**
     * Server-time deadlines of incoming calls announced from push. The expiry timer removes an
     * entry when it fires.
     */
    /**
     * Expiry of each invite, keyed by call id, which showNotice passes to noticeTimeoutMs. clearUi
     * drops the entry.
     */
    /** Сроки приглашений (expires_at из call.state) по call_id. */
    private val inviteExpiresAt = HashMap<String, Long>()

    /**
     * Defaults to whatever DevBuild.enabled() returns when the object is built.
     */
    /** Разрешён ли служебный режим; иначе флаг diag от сервера игнорируется. */
    private var diagAllowed = DevBuild.enabled()

    /**
     * Defaults to a lambda that yields null.
     */
    var developerUserId: () -> String? = { null }

    /** Строки диагностики вызова. */
    private val diagLines = mutableListOf<String>()

    /**
     * In its default mode a LinkedHashMap iterates in first-insertion order. Putting an existing
     * key again updates its value but keeps its original position, so the oldest entries come
     * first.
     */
    /**
     * A LinkedHashMap, so iteration follows insertion order.
     */
    /** push_seen, которые ждут связи: отправляются после hello.ok. */
    private val pushSeen = LinkedHashMap<String, Long>()

    /** Звонки, о которых серверу уже сказано push_seen. */
    private val seenReported = HashSet<String>()

    /**
     * One-second fallback timers keyed by call id. markPushSeen cancels a timer when the push wins
     * the race.
     */
    private val socketSeenJobs = HashMap<String, Job>()

    /**
     * Also a LinkedHashMap, so entries keep the order they were added in.
     */
    // Keyed by call id in insertion order. An ack or error whose event id pendingFinalMatch
    // resolves to an entry either removes that entry or rejects it for that call.
    /** Отложенные отбои по call_id; снимаются, когда сервер присылает ended. */
    // Отбои звонков, ещё не подтверждённые сервером, по id звонка.
    /**
     * Keyed by call id, so each call holds at most one queued hang-up, kept in insertion order.
     */
    private val pendingFinals = LinkedHashMap<String, PendingFinal>()

    /**
     * The value pairs a PeerRef with a Boolean under the same string key.
     */
    /** Входящие, показанные системе: собеседник и признак видеозвонка. */
    // Incoming calls shown through the system layer, keyed by call id; these keys are checked in
    // reconciliation along with shownIncoming.
    /**
     * Keyed by call id; sessionEnded dismisses these keys together with shownIncoming.
     */
    internal val systemIncoming = HashMap<String, Pair<PeerRef, Boolean>>()

    /**
     * The value pairs a list of AudioOutput with one AudioOutput, held under a string key.
     */
    /** Последние выводы звука, сообщённые системой по каждому вызову. */
    /** Снимок вывода звука для этого звонка, если система ведёт его сама. */
    private val systemOutputs = HashMap<String, Pair<List<AudioOutput>, AudioOutput?>>()

    /**
     * The MutableList fields collect every hint, hint-off, audio-route and CALLEND line this class
     * formats, in the order they were written.
     */
    private val vpnHintLines = mutableListOf<String>()
    private val vpnVideoHintLines = mutableListOf<String>()
    private val vpnVideoHintOffLines = mutableListOf<String>()
    private val audioRouteLines = mutableListOf<String>()

    /**
     * The ICE list exactly as received in hello.ok, kept next to iceServers. A hello.ok without
     * ice_servers leaves both unchanged.
     */
    private var helloIce: List<JSONObject> = emptyList()

    /**
     * Defaults to UI as the end source.
     */
    private var pendingRejectSrc: CallEndSource = CallEndSource.UI
    private val callEndLines = mutableListOf<String>()
    override val current: CallSnapshot? get() = _current.value
    val callNow: CallInfo? get() = call
    val callIceServers: List<JSONObject> get() = iceServers
    val helloIceServers: List<JSONObject> get() = helloIce

    // True only for the states "invited" and "accepted". A null call, or a state such as "ended",
    // gives false.
    val callActive: Boolean
        get() {
            val c = call
            return c != null && (c.state == "invited" || c.state == "accepted")
        }

    /*
     * Coordinates one tracked call between the chat link, the media engine and Android system
     * telephony, and exposes it to the UI as a flow of snapshots. Server messages for state, SDP, ICE,
     * video, hold, camera, acks and errors arrive through handlers registered on the link. Media
     * callbacks send local SDP and ICE back out. Changes in the media flows, in the user id and in
     * system commands all call refresh(). The call, ongoingFor and shownIncoming fields are shared by
     * all these paths, and system commands are accepted only through systemEvents, which is attached
     * after the object is built.
     */

    init {
        scope.launch { media.outputs.collect(AudioOutputCollector(this@CoreCall)) }
        link.on("call.state") { onStateEvent(it) }
        link.on("call.sdp") { onRemoteSdp(it) }
        link.on("call.ice") { onRemoteIce(it) }
        link.on("call.video") { onVideoSignalEvent(it) }
        link.on("call.hold") { onPeerHold(it) }
        link.on("call.camera") { onPeerCamera(it) }
        // Two separate handlers are attached to "ack": onFinalAck and onStateRetry.
        link.on("ack") { onFinalAck(it) }
        link.on("ack") { onStateRetry(it) }
        link.on("error") { onCallError(it) }

        // Assigned here so local media events come back through this instance's handlers.
        media.onLocalSdp = { type, sdp, generation -> sendSdp(type, sdp, generation) }
        media.onLocalIce = { candidate, sdpMid, lineIndex, generation ->
            sendIce(candidate, sdpMid, lineIndex, generation)
        }
        media.onGiveUp = { firstPairing -> onLinkFailed(firstPairing) }
        scope.launch { media.state.collect(AudioWatchCollector(this@CoreCall)) }
        scope.launch { media.video.collect(VideoInfoCollector(this@CoreCall)) }
        scope.launch { media.micUnavailable.collect(MicPermissionCollector(this@CoreCall)) }
        scope.launch { media.micSilenced.collect(RefreshBooleanCollector(this@CoreCall)) }
        scope.launch { media.vpnStatus.collect(VpnStatusCollector(this@CoreCall)) }
        scope.launch { media.vpnVideoLimit.collect(VpnVideoLimitCollector(this@CoreCall)) }
        media.onCellularHold = { held -> cellularHoldChanged(this, held) }
        scope.launch { link.userId.collect { refresh() } }
        scope.launch { link.userId.collect(PendingCreateCollector(this@CoreCall)) }
    }

    // Команды системной телефонии Android: кнопки гарнитуры, удержание, маршрут звука.
    private val systemEvents = object : CallSystemEvents {
        // Shows nothing if no pending system entry exists for the id, because the call has already
        // gone.
        override fun showIncoming(callId: String) {
            val pending = systemIncoming[callId]
            if (pending == null) {
                CoreLog.i("CALL", "система: показ входящего ${short(callId)} — вызова уже нет")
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
                "система: «Ответить» ${short(callId)} (гарнитура, машина или окно Android)",
            )
            // Passes the system button press on to acceptWhenReady.
            acceptWhenReady(callId)
        }

        override fun reject(callId: String) {
            CoreLog.i("CALL", "система: «Отклонить» ${short(callId)}")
            // bySrc runs the block with SYSTEM as its end source.
            bySrc(CallEndSource.SYSTEM) { rejectWhenReady(callId) }
        }

        override fun end(callId: String) {
            CoreLog.i("CALL", "система: «Завершить» ${short(callId)}")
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
                    "вызов ${short(callId)} на удержании: ответили на обычный звонок — микрофон и звук разговора выключены",
                )
            } else {
                CoreLog.i("CALL", "вызов ${short(callId)} снят с удержания — разговор продолжается")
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
                "входящий ${short(callId)}: Android не принял вызов (идёт экстренный вызов) — отклоняю",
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
            CoreLog.i("CALL", "мелодия входящего ${short(callId)} выключена кнопкой громкости")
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

    /*
     * Follows one call through the server's event stream and exposes its state to the UI as CallPort
     * snapshots. Incoming events go to the CallMedia layer only after a check on call id, and usually
     * on the "accepted" state; our own SDP and ICE go back out as call.sdp and call.ice events through
     * ChatLink. Server acks and errors are matched by event id against our open requests: queued
     * hang-ups, our accept, a pending create, and a state request whose ack launches a reconcile
     * coroutine on scope. Handlers that change peer state call refresh afterwards.
     */

    // Every line is kept in diagLines, which is never trimmed here, and is also written to the log
    // under the tag CALL.
    private fun diagLog(line: String) {
        diagLines.add(line)
        CoreLog.i("CALL", line)
    }

    /* --- разбор событий сервера --- */

    /** `call.state` — полное состояние вызова. */
    private fun onStateEvent(m: JSONObject) = onState(m)

    /** SDP собеседника для текущего принятого вызова. */
    private fun onRemoteSdp(m: JSONObject) {
        val c = call
        // With no call, c?.id is null while optString never returns null, so the ids never match
        // and the SDP is skipped. A missing negotiation_generation counts as 1.
        if (m.optString("call_id") == c?.id && c?.state == "accepted") {
            media.remoteSdp(m.optString("sdp_type"), m.optString("sdp"),
                m.optInt("negotiation_generation", 1))
        } else CoreLog.i("CALL", "SDP не текущего вызова — пропуск")
    }

    /** ICE-кандидат собеседника для текущего принятого вызова передаётся в медиа. */
    private fun onRemoteIce(m: JSONObject) {
        // Uses the same filter as SDP. A missing sdp_mline_index becomes 0 through optInt, and a
        // missing generation becomes 1.
        val c = call; if (m.optString("call_id") != c?.id || c?.state != "accepted") return
        media.remoteIce(m.optString("candidate"), m.optString("sdp_mid"),
            m.optInt("sdp_mline_index"), m.optInt("negotiation_generation", 1))
    }

    /** Сигнал видео от собеседника. */
    private fun onVideoSignalEvent(m: JSONObject) {
        val c = call; if (m.optString("call_id") != c?.id || c?.state != "accepted") return
        videoSignal(m.optString("action"))
    }

    /** `call.hold` — собеседник удержал звонок или снял удержание. */
    private fun onPeerHold(m: JSONObject) {
        val c = call
        if (m.optString("call_id") != c?.id || c?.state != "accepted") return
        // Uses opt with a cast rather than optBoolean, so a string "true" or a number is not
        // coerced and the event is dropped.
        val held = m.opt("held") as? Boolean
        if (held == null) { CoreLog.e("CALL", "call.hold без held true/false — пропуск"); return }
        // A repeated event with the same value returns here, so media.peerHeld and refresh run
        // only on a real change.
        if (held == peerOnHold) return
        peerOnHold = held
        media.peerHeld = held
        CoreLog.i("CALL",
            if (held) "собеседник удержал звонок — тишина от него ожидаема, предел 20 с не идёт"
            else "собеседник снял удержание")
        refresh()
    }

    /** `call.camera` — состояние камеры собеседника. */
    private fun onPeerCamera(m: JSONObject) {
        val c = call
        // Unlike SDP, ICE and hold, camera events are checked only by call id, so they also apply
        // while the call is still invited.
        if (m.optString("call_id") != c?.id) return
        peerCameraOn = m.optBoolean("on", true)
        // A missing "on" means the camera is on. Paused counts only when the camera is off:
        // {on:false, paused:true} gives paused, while {on:true, paused:true} gives not paused.
        peerCameraPaused = !peerCameraOn && m.optBoolean("paused", false)
        CoreLog.i("CALL", "камера собеседника: " +
            if (peerCameraOn) "включена"
            else if (peerCameraPaused) "приостановлена системой" else "выключена")
        refresh()
    }

    /** Сервер подтвердил наш отбой. */
    private fun onFinalAck(a: JSONObject) {
        val id = a.optString("event_id")
        // Acks that match no queued hang-up are ignored here.
        val match = pendingFinalMatch(id)
        if (match != null) {
            val (callId, _) = match
            pendingFinals.remove(callId)
            CoreLog.i("CALL", "отбой для ${short(callId)}: сервер принял")
        }
    }

    /** Подтверждение нашего запроса состояния — запускаем сверку. */
    private fun onStateRetry(a: JSONObject) {
        // Only the ack carrying the id of our own state request starts a reconcile. The id is
        // cleared first, so a duplicate ack cannot launch a second one.
        if (getStateEventId != null && a.optString("event_id") == getStateEventId) {
            getStateEventId = null
            reconciling = true
            scope.launch { ReconcileTask(this@CoreCall).run() }
        }
    }

    /**
     * Ошибка сервера на одно из наших событий: отбой, ответ на вызов
     * или создание вызова.
     */
    private fun onCallError(e: JSONObject) {
        val code = e.optString("code")
        val eventId = e.optString("event_id")
        // A queued hang-up is checked first and returns at once. The accept and create checks
        // below are not exclusive, so one event id could clear both.
        val match = pendingFinalMatch(eventId)
        if (match != null) {
            val (callId, current) = match
            finalRejected(callId, current, code)
            return
        }
        // Сервер не принял наш ответ на вызов.
        acceptSent?.takeIf { it.second == e.optString("event_id") }?.let {
            CoreLog.e("CALL", "сервер не принял ответ на ${short(it.first)}: $code")
            acceptSent = null
        }
        pendingCreate?.takeIf { it.eventId == e.optString("event_id") }?.let { p ->
            dropPendingCreate(p)
            CoreLog.e("CALL",
                "сервер не создал вызов: $code — звонить снова можно")
            onCreateFailed?.invoke(code)
            // For "busy", previousCallEnding receives the event id only for a screen-initiated
            // create, otherwise null. Any other code ends a screen create through earlyEnded with
            // "failed".
            if (code == "busy")
                previousCallEnding(p.takeIf { it.screen }?.eventId)
            else if (p.screen)
                earlyEnded(p, "failed", "сервер отказал: $code")
        }
        // These codes only log while a call is live. The call is not ended locally; the next
        // call.state decides the outcome.
        if (code == "call_not_found" || code == "call_not_active")
            if (call?.state != null && call?.state != "ended")
                CoreLog.e("CALL", "сервер: $code — жду актуальное состояние вызова (call.state)")
    }

    /* --- сигнализация для [CallMedia] --- */

    /** Переслать наш SDP (или ICE-кандидат) собеседнику через сервер. */
    private fun sendSdp(t: String, sdp: String, gen: Int) {
        // Without a current call the SDP is dropped and nothing is sent. sendIce follows the same
        // rule.
        val c = call ?: return
        link.sendEvent(JSONObject().put("type", "call.sdp")
            .put("call_id", c.id).put("sdp_type", t).put("sdp", sdp)
            .put("negotiation_generation", gen))
    }

    private fun sendIce(cand: String, mid: String, idx: Int, gen: Int) {
        val c = call ?: return
        link.sendEvent(JSONObject().put("type", "call.ice")
            .put("call_id", c.id).put("candidate", cand).put("sdp_mid", mid)
            .put("sdp_mline_index", idx).put("negotiation_generation", gen))
    }

    /**
     * Связь или медиа не поднялись в принятом вызове: ставим отбой в очередь
     * и завершаем вызов локально.
     */
    private fun onLinkFailed(firstPairing: Boolean) {
        // Acts only on an accepted call. c is captured before endLocally runs, so the queued
        // hang-up always carries this call's id. firstPairing selects both the reason text and the
        // end source, LINK or MEDIA.
        val c = call?.takeIf { it.state == "accepted" } ?: return
        queueFinal(c.id, endEvent(c.id, firstPairing))
        endLocally("failed", if (firstPairing)
            "связь не установилась или не восстановилась" else "медиа не запустилось",
            src = if (firstPairing) CallEndSource.LINK else CallEndSource.MEDIA)
    }

    /*
     * Runs the call side of the chat connection. onHelloOk reads the server's hello config: clock, ICE
     * servers, VPN verdict and video ceiling. It then replays whatever waited for a connection:
     * finals, a pending call.create, push_seen reports and a hold. onPushIncoming filters push notices
     * of incoming calls, reports them as seen and announces the ones still worth showing. Push and
     * socket paths share seenReported, pushSeen and socketSeenJobs, so the one-second socket fallback
     * stays quiet once a push was seen. wipeRecent resets all of this on sign-out.
     */
    /*
     * foreground tells whether the app is on screen. wallClock stamps push_seen arrival times, while
     * serverClock gives server-aligned time for every expiry comparison.
     */

    fun onHelloOk(m: JSONObject) {
        serverClock.onServerTime(m.str("server_time"))
        m.optJSONArray("ice_servers")?.let { iceServers = list(it); helloIce = iceServers }
        routeVpnNode =
            m.optJSONObject("config")?.str("route_vpn_node")?.takeIf(String::isNotEmpty)
        VpnVerdictRule.parse(m.optJSONObject("config")).let { cv ->
            cv.error?.let { CoreLog.e("VPN", "hello.ok.config: $it — считаю, что поля нет (только телефон)") }
            if (cv.value != connForeign) CoreLog.i("VPN", "hello.ok.config.conn_foreign: ${VpnVerdictRule.srvMark(cv.value)}")
            // Refresh runs only on a real change, such as null to true after the first hello. A
            // reconnect that repeats the same verdict does not trigger it.
            val verdictChanged = cv.value != connForeign
            connForeign = cv.value
            media.setConnForeign(cv.value)
            if (verdictChanged) refresh()
        }
        VpnVideoRule.parse(m.optJSONObject("config")).let { cv ->
            cv.error?.let { CoreLog.e("VIDEO", "hello.ok.config: $it — ограничение видео при VPN не применяю") }
            if (cv.limit != vpnVideo) CoreLog.i("VIDEO",
                cv.limit?.let { "hello.ok.config.vpn_video: не больше ${it.maxBps} бит/с и ${it.maxFps} к/с при VPN" }
                    ?: "hello.ok.config.vpn_video нет — видео при VPN без ограничения"
            )
            vpnVideo = cv.limit
            media.setVpnVideo(cv.limit)
        }
        // Per-connection state is reset before anything is replayed or call.get_state goes out.
        stateSyncSeen.clear()
        acceptSent = null
        flushPendingFinals()
        pendingCreate?.let { sendCreate(it) }
        getStateEventId = link.sendEvent(JSONObject().put("type", "call.get_state"))
        // push_seen для всего, что пришло, пока связи не было.
        for ((cid, at) in pushSeen) sendPushSeen(cid, at, "push")
        // Cleared only after every queued report has been sent on the new connection.
        pushSeen.clear()
        // Удержание, пережившее обрыв, повторяем для того же принятого звонка.
        sentHold?.let { (id, on) ->
            if (call?.id == id && call?.state == "accepted") {
                sendHold(id, on)
                CoreLog.i("CALL", "удержание ($on) повторено после переподключения")
            }
        }
        resendCamera()
    }

    fun onPushIncoming(callId: String, callerId: String, video: Boolean, expiresAt: Long?, callerPhone: String? = null) {
        // Taken before any check, so the push_seen stamp shows when the push arrived.
        val now = wallClock()
        if (me() == null) {
            CoreLog.i("CALL", "push о звонке ${short(callId)}: входа на телефоне нет — пропуск")
            return
        }
        if (callId.isEmpty() || callerId.isEmpty()) {
            CoreLog.e("CALL", "push о звонке без call_id или caller_id — пропуск")
            return
        }
        // The deadline is compared with server time. A push delayed past expires_at is dropped
        // without a push_seen.
        if (expiresAt != null && expiresAt < serverClock.now()) {
            CoreLog.i("CALL", "push о звонке ${short(callId)} устарел (срок прошёл) — не показываю")
            return
        }
        val cur = call
        // A repeat push for the current call is reported as seen again but not announced a second
        // time.
        if (cur?.id == callId) {
            CoreLog.i("CALL", "push о звонке ${short(callId)}: уже знаю — повтор")
            markPushSeen(callId, now)
            return
        }
        // A non-null kind means the call was answered or ended here recently.
        if (recent.kind(callId) != null) {
            CoreLog.i("CALL", "push о звонке ${short(callId)}: недавно " +
                "${if (recent.kind(callId) == RecentCalls.Kind.ANSWERED) "принят" else "завершён"} " +
                "здесь — не показываю")
            return
        }
        // With no deadline the call is still shown, but expireAt sets no timer for it.
        if (expiresAt == null) {
            CoreLog.e("CALL", "push о звонке ${short(callId)}: срок (expires_at) не прочитан — показываю, сервер сверит после входа")
        }
        if (callerPhone != null) names.setPhone(callerId, callerPhone)
        CoreLog.i("CALL", "push о входящем ${short(callId)} от ${short(callerId)}" +
            if (video) " (видео)" else "")
        markPushSeen(callId, now)
        // На экране и на связи входящий покажет call.state из сокета.
        if (foreground() && link.userId.value != null) {
            CoreLog.i("CALL", "push о входящем ${short(callId)}: приложение на экране " +
                "и на связи — уведомление и экран покажет call.state")
            return
        }
        if (expiresAt != null) inviteExpiresAt[callId] = expiresAt
        announceIncoming(callId, peerRef(callerId), video)
        expireAt(callId, expiresAt)
    }

    /** Ставит таймер истечения входящего; прежний таймер того же звонка снимается. */
    private fun expireAt(callId: String, expiresAt: Long?) {
        if (expiresAt == null) return
        pushExpiry.remove(callId)?.cancel()
        pushExpiry[callId] = scope.launch { ExpireAtTask(this@CoreCall, expiresAt, callId).run() }
    }

    /**
     * Forget everything tied to the session: recent calls, expiry timers, the
     * hello config, pending push_seen reports and a pending call.create.
     */
    fun wipeRecent() {
        recent.wipe()
        serverClock.wipe()
        // Timers are cancelled before the maps are cleared, so no stray refresh fires after
        // sign-out.
        for (job in pushExpiry.values) job.cancel()
        pushExpiry.clear()
        inviteExpiresAt.clear()
        iceServers = emptyList()
        helloIce = emptyList()
        routeVpnNode = null
        vpnVideo = null
        media.setVpnVideo(null)
        connForeign = null
        media.wipeConnForeign()
        pushSeen.clear()
        seenReported.clear()
        for (job in socketSeenJobs.values) job.cancel()
        socketSeenJobs.clear()
        dropPendingFinals("выход")
        pendingCreate?.let { p ->
            dropPendingCreate(p)
            CoreLog.i("CALL", "call.create ${short(p.eventId)} снят: выход")
            // If the pending create came from the screen, the screen is ended as failed.
            if (p.screen) earlyEnded(p, "failed", "выход")
        }
        lateCancel = null
    }

    /** Без связи отметка ждёт в [pushSeen] до следующего hello.ok. */
    private fun markPushSeen(callId: String, at: Long) {
        // The call counts as reported even while offline. This keeps the socket fallback from
        // sending a second report. A later push for the same id while offline overwrites the
        // stored time and keeps the queue position.
        seenReported.add(callId)
        socketSeenJobs.remove(callId)?.cancel()
        if (link.userId.value != null) {
            sendPushSeen(callId, at, "push")
            return
        }
        pushSeen[callId] = at
    }

    private fun sendPushSeen(callId: String, at: Long, via: String) {
        // received_at is the local wall-clock time in ISO form. via tells the server whether the
        // push or the socket showed the call.
        link.sendEvent(
            JSONObject().put("type", "call.push_seen").put("call_id", callId)
                .put("received_at", isoTime(at)).put("via", via)
        )
    }

    /** Входящий показан из сокета: если push не придёт за секунду, шлём push_seen via=socket. */
    private fun reportShownFromSocket(callId: String) {
        // Nothing is scheduled if the call was already reported or a timer is already pending for
        // it.
        if (!seenReported.contains(callId) && !socketSeenJobs.containsKey(callId)) {
            CoreLog.i("CALL", "входящий ${short(callId)} из соединения — показан, push не нужен")
            socketSeenJobs[callId] = scope.launch {
                delay(CallTuning.SOCKET_SEEN_MS)
                socketSeenJobs.remove(callId)
                val info = call
                // Re-checked after the delay: the call must still be current, still invited and
                // addressed to this user.
                if (!seenReported.contains(callId) && info != null && info.id == callId &&
                    info.state == "invited" && info.calleeId == me()
                ) {
                    // Offline, the call is not marked as reported and the job has already removed
                    // itself, so this path never retries.
                    if (link.userId.value == null) {
                        CoreLog.i("CALL", "входящий ${short(callId)}: связи нет — call.push_seen via=socket не отправлен, повторы push остаются")
                        return@launch
                    }
                    seenReported.add(callId)
                    sendPushSeen(callId, wallClock(), "socket")
                    CoreLog.i("CALL", "входящий ${short(callId)}: push не пришёл за 1000 мс — call.push_seen via=socket")
                }
            }
        }
    }

    /*
     * Keeps the local user's view of one call in step with the call's state: syncUi reads a CallInfo
     * snapshot, decides whether it is an incoming or outgoing invite, an accepted call or an ended
     * one, and drives the system call surface, the in-app notice, the ongoing-call screen and the
     * ringtone to match. An incoming invite goes to the system surface first, then to an in-app
     * notice, and only if that notice is not shown to this class's own ringtone. An accept or reject
     * tapped before the invite reaches the current call is remembered and applied later. clearUi is
     * the shared teardown for every surface.
     */

    /**
     * Accepts at once if the current call is this invite. Otherwise it stores the id and starts a
     * 20-second timeout for it.
     */
    fun acceptWhenReady(callId: String) {
        val c = call
        if (c != null && c.id == callId && c.state == "invited") {
            accept()
            return
        }
        pendingAccept = callId
        CoreLog.i("CALL", "ответ на ${short(callId)} запомнен до подключения")
        // Only the newest remembered answer keeps a live timeout.
        pendingAcceptJob?.cancel()
        // Drop the remembered answer if the server never delivers the invite.
        pendingAcceptJob = scope.launch {
            delay(20_000L)
            // If the answer was used or replaced during the wait, the timer does nothing.
            if (pendingAccept == callId) {
                pendingAccept = null
                CoreLog.e(
                    "CALL",
                    "ответ на ${short(callId)}: сервер не прислал вызов за 20 с — снимаю"
                )
                clearUi(callId, "failed")
            }
        }
    }

    fun rejectWhenReady(callId: String) {
        val c = call
        if (c != null && c.id == callId && c.state == "invited") {
            reject()
            return
        }
        pendingReject = callId
        // The end source falls back to UI when none has been set.
        pendingRejectSrc = endSrc ?: CallEndSource.UI
        // Marks the call dismissed and clears its surfaces now, so the rejection is visible before
        // the invite arrives.
        recent.mark(callId, RecentCalls.Kind.DISMISSED)
        clearUi(callId, "rejected")
        CoreLog.i("CALL", "отклонение ${short(callId)} запомнено до подключения")
    }

    private fun syncUi(c: CallInfo) {
        val me = me() ?: return
        // Direction comes from the caller and callee ids while the state is "invited". For
        // example, callerId == me gives outgoing, which reports it to the system and opens the
        // ongoing screen.
        val incoming = c.state == "invited" && c.calleeId == me
        val outgoing = c.state == "invited" && c.callerId == me
        val video = c.mediaType == "video"
        if (incoming) {
            announceIncoming(c.id, peerOf(c, me), video)
            reportShownFromSocket(c.id)
            if (noticeFailed == c.id) {
                ringOwn(c.id)
            }
        }
        if (outgoing) system?.outgoing(c.id, peerOf(c, me), video)
        // Once the call stops being an incoming invite, its notice is removed, and the ongoing
        // screen is kept.
        if (!incoming && shownIncoming == c.id) {
            shownIncoming = null
            ui?.clear(c.id, false)
        }
        // The ongoingFor check makes showOngoing run once per call id, even though syncUi runs
        // again on every snapshot.
        if ((c.state == "accepted" || outgoing) && ongoingFor != c.id) {
            ongoingFor = c.id
            ongoingVideo = c.id to video
            ui?.showOngoing(c.id, peerOf(c, me), video)
        }
        if (c.state == "accepted") system?.active(c.id)
        if (c.state == "ended") {
            recent.mark(c.id, RecentCalls.Kind.ENDED)
            clearUi(c.id, c.reason)
            onCallBoundary?.invoke()
        }
    }

    private fun announceIncoming(callId: String, peer: PeerRef, video: Boolean) {
        val sys = system
        // A call the system accepted is recorded in systemIncoming. Otherwise the in-app notice is
        // tried.
        if (sys != null && sys.incoming(callId, peer, video)) {
            systemIncoming[callId] = peer to video
        } else {
            showNotice(callId, peer, video)
        }
    }

    private fun showNotice(callId: String, peer: PeerRef, video: Boolean) {
        // Showing the same notice a second time is skipped.
        if (shownIncoming == callId) return
        val shown = ui?.showIncoming(
            callId, peer, video, names.phone(peer.userId), foreground(),
            CoreCall.noticeTimeoutMs(inviteExpiresAt[callId], serverClock.now()),
        ) ?: false
        if (shown) {
            shownIncoming = callId
            // If the own ringtone was already playing for this call, it stops, because the notice
            // now does the ringing.
            if (ownRingFor == callId) {
                sounds?.stop()
                CoreLog.i(
                    "CALL",
                    "входящий ${short(callId)}: уведомление показано — своя мелодия смолкла, звенит уведомление",
                )
            }
        } else {
            noticeFailed = callId
            ringOwn(callId)
        }
    }

    fun onScreenChanged(onScreen: Boolean) {
        if (onScreen) checkMicPermission()
        if (onScreen && call?.state == "accepted") media.resumeCamera()
        else if (onScreen && dialedFor == call?.id && call?.state == "invited") media.resumeCamera()
        // Screen changes reach the shown notice, except when it belongs to the current call and
        // that call is no longer invited.
        shownIncoming?.let { if (call?.id != it || call?.state == "invited") ui?.screenChanged(it, onScreen) }
    }

    private fun ringOwn(callId: String) {
        val c = call
        // The own ringtone plays only for the current invite addressed to me, at most once per
        // call, and never while a notice is shown.
        if (c != null && c.id == callId && c.state == "invited" && c.calleeId == me()
                && ownRingFor != callId && shownIncoming != callId) {
            ownRingFor = callId
            CoreLog.e(
                "CALL",
                "входящий ${short(callId)}: уведомление не показано — мелодия своим проигрывателем, «Не беспокоить» к ней не применится",
            )
            sounds?.ringIncoming()
        }
    }

    /**
     * Resets shownIncoming and ongoingFor only when they match callId. It then clears the ui,
     * passing whether the ongoing screen belonged to this call.
     */
    internal fun clearUi(callId: String, reason: String?) {
        inviteExpiresAt.remove(callId)
        val shown = shownIncoming == callId
        val onScreen = ongoingFor == callId
        if (shown) shownIncoming = null
        if (onScreen) ongoingFor = null
        ui?.clear(callId, onScreen)
        systemIncoming.remove(callId)
        system?.ended(callId, reason)
    }

    private fun list(a: JSONArray): List<JSONObject> =
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    /**
     * The id from the link takes precedence, and the myId provider is the fallback.
     */
    private fun me(): String? = link.userId.value ?: myId()

    /*
     * Keeps track of the single current call by reading the server's call.state messages, and drives
     * that call's media, sounds and screens. onState turns each message into a CallInfo. It then
     * checks the message against the current call, the recent-call log, the user's pending taps and
     * the queued final hang-ups, and drops anything stale, repeated, late or unrelated. Only after
     * that does it assign the message to call and react to it. Taps made before the server confirms a
     * call are kept in pending fields and acted on once the matching state arrives. An invite that
     * arrives during an accepted call is held, and the code asks the server for the list of live calls
     * with call.get_state.
     */

    private fun onState(m: JSONObject) {
        // Missing fields fall back to optString and optInt defaults, and media type falls back to
        // "audio".
        val ci = CallInfo(
            m.optString("call_id"), m.optString("state"),
            m.str("reason"), m.optInt("state_version"), m.optString("caller_id"),
            m.optString("callee_id"), m.optString("media_type", "audio"),
            parseTime(m.str("created_at")),
            m.str("detail"),
        )
        if (ci.id.isEmpty()) {
            CoreLog.e("CALL", "call.state без call_id — пропуск"); return
        }
        // Телефон звонящего с сервера.
        m.str("caller_phone")?.let { names.setPhone(ci.callerId, it) }
        // ICE-серверы вызова, если сервер их прислал.
        m.optJSONArray("ice_servers")?.takeIf { it.length() > 0 }?.let { iceServers = list(it) }

        // Recorded before any filtering, so the get_state check sees every id the server reported,
        // even ids that are then ignored.
        stateSyncSeen.add(ci.id)
        if (ci.callerId == me() && lateCancelled(ci)) return
        // Ответ сервера на наш call.create.
        if (ci.callerId == me()) {
            // Matches only a create to the same callee whose call id is not yet known, so a state
            // for an older call to the same person is not taken as the reply.
            pendingCreate?.takeIf { it.to == ci.calleeId && !knownCall(ci.id) }?.let {
                dropPendingCreate(it)
                if (it.screen) screenAlias = ci.id to it.eventId
                CoreLog.i("CALL", "call.create ${short(it.eventId)}: сервер ответил — вызов ${short(ci.id)} " +
                    "(${clock() - it.tappedAt} мс от нажатия)")
            }
        }
        // Сервер сам закрыл вызов — отложенный отбой больше не нужен.
        if (ci.state == "ended" && pendingFinals.remove(ci.id) != null) {
            CoreLog.i("CALL", "отбой для ${short(ci.id)}: сервер закрыл вызов — снят из очереди")
        }

        // Тот же вызов с версией не новее текущей — устаревшее событие.
        val cur = call
        // Example: current call v5, incoming same id at v5 or v4 gives superseded; v6 is
        // processed.
        val superseded = cur != null && cur.id == ci.id && ci.version <= cur.version

        // Поздний accepted уже завершённого здесь вызова не принимаем.
        if (ci.state == "accepted" && ci.id != pendingReject && endedHere(ci.id, cur)
            && (!superseded || ci.id in pendingFinals)) {
            CoreLog.e("CALL", "вызов ${short(ci.id)} уже завершён здесь — «accepted» v${ci.version} не принимаю")
            lateAccepted(ci.id)
            return
        }
        if (superseded) return

        // Завершился другой вызов — текущий не трогаем.
        if (cur != null && cur.id != ci.id && cur.state != "ended"
            && ci.state == "ended") {
            if (heldInvite?.optString("call_id") == ci.id) heldInvite = null
            CoreLog.i("CALL", "другой вызов ${short(ci.id)} завершён (${ci.reason}) — текущий не трогаю")
            return
        }

        if (ci.state != "ended" && ci.id != pendingReject && endedHere(ci.id, cur)) {
            CoreLog.e("CALL", "вызов ${short(ci.id)} уже завершён здесь — «${ci.state}» v${ci.version} не принимаю")
            return
        }
        // A repeated ended is dropped, so the end sound and end reason are not applied a second
        // time.
        if (ci.state == "ended"
            && (recent.kind(ci.id) == RecentCalls.Kind.ENDED
                || (cur?.id == ci.id && cur.state == "ended"))) {
            CoreLog.i("CALL", "вызов ${short(ci.id)}: повторный ended (${ci.reason}) — уже завершён здесь," +
                " без звука и без новой причины")
            return
        }
        // An answered call's id can still receive an invited from the server; accepting it would
        // ring again.
        if (ci.state == "invited" && cur?.id != ci.id && recent.kind(ci.id) == RecentCalls.Kind.ANSWERED) {
            CoreLog.e("CALL", "вызов ${short(ci.id)} недавно принят здесь — invited v${ci.version} не принимаю")
            return
        }
        // Входящий во время разговора: держим приглашение и сверяемся с сервером.
        if (cur != null && cur.id != ci.id && cur.state == "accepted" && ci.state == "invited") {
            heldInvite = m
            // Only one reconciliation runs at a time; stateSyncSeen is cleared so the answer can
            // be compared only against states that arrive after it.
            if (getStateEventId == null && !reconciling) {
                CoreLog.e("CALL", "вызов ${short(ci.id)} пришёл во время разговора ${short(cur.id)} — " +
                    "сверяю вызовы с сервером (call.get_state)")
                stateSyncSeen.clear()
                getStateEventId = link.sendEvent(JSONObject().put("type", "call.get_state"))
            }
            return
        }

        if (ci.state == "invited") {
            seenInvited.add(ci.id)
            val expiresAt = parseTime(m.str("expires_at"))
            if (expiresAt != null) inviteExpiresAt[ci.id] = expiresAt
            else CoreLog.e("CALL", "вызов ${short(ci.id)}: в call.state нет expires_at (signaling v0.8" +
                " — обязательно) — срок уведомления запасной")
        }
        // An accepted state without a prior invited in this run is ended on the server and in the
        // UI instead of being joined.
        if (ci.state == "accepted" && ci.id !in seenInvited) {
            CoreLog.i("CALL", "вызов ${short(ci.id)} из прошлого запуска — завершаю")
            act("call.end", ci.id)
            clearUi(ci.id, "completed")
            return
        }
        CoreLog.i("CALL", "вызов ${short(ci.id)}: ${ci.state}${ci.reason?.let { " ($it)" } ?: ""} v${ci.version}")
        // Собственный relay-узел: запоминаем для invited или уже известного вызова;
        // иначе снимаем, если accepted не подтвердил тот же relay_node.
        val known = ownRelayFor?.takeIf { it.first == ci.id }?.second
        // A new node is taken only from invited, or from later states once a node is already known
        // for the call.
        val node = RoutePlan.ownRelayNode(m)?.takeIf { ci.state == "invited" || known != null }
        if (node != null) {
            if (known != node) CoreLog.i(
                "ROUTE",
                "own call=${short(ci.id)} node=$node (${ci.state})",
            )
            ownRelayFor = ci.id to node
        } else {
            val own = ci.state == "accepted" && m.optString("route") == "relay_first"
                && m.optString("relay_node") == known
            if (known == null || (ci.state == "accepted" && !own)) {
                if (known != null) CoreLog.i("ROUTE", "own call=${short(ci.id)} снят: accepted без relay_own " +
                    "и без того же relay_node — действует accepted")
                ownRelayFor = null
            }
        }
        // diag counts only when the JSON value is a boolean true.
        markDiag(ci, diag = m.opt("diag") == true)
        // Прежнее состояние берём до присваивания нового.
        if (ci.state == "ended") {
            val curForLog = call?.takeIf { it.id == ci.id }
            logCallEnd(
                ci.id, curForLog?.state ?: "-", ci.reason,
                CallEndLog.serverSource(ci.reason), "сервер: ended",
            )
        }
        // Assigned before the pending reject and accept are handled, so reject() and accept() act
        // on this state.
        call = ci
        if (ci.state == "invited" && ci.id == pendingReject) {
            pendingReject = null; CoreLog.i("CALL", "вызов ${short(ci.id)}: отклоняю (нажато до подключения)")
            bySrc(pendingRejectSrc) { reject() }
            return
        }
        react(ci)
        syncUi(ci)
        dialVideo(ci)
        refresh()
        // Runs after the state has been applied to media and UI, so accept() finds the invited
        // call in place.
        if (ci.state == "invited" && ci.id == pendingAccept) {
            pendingAccept = null; pendingAcceptJob?.cancel()
            CoreLog.i("CALL", "вызов ${short(ci.id)}: принимаю (нажато до подключения)")
            accept()
        }
    }

    /**
     * Marks each call id once; ended states and calls already marked are skipped.
     */
    private fun markDiag(ci: CallInfo, diag: Boolean) {
        if (!diag || diagCallId == ci.id || ci.state == "ended") return
        // Без разрешения служебного режима флаг diag игнорируется.
        if (!diagAllowed) {
            // Logs the ignored flag only once per call, even though every state message can carry
            // it.
            if (diagIgnoredFor != ci.id) {
                diagIgnoredFor = ci.id
                diagLog("вызов ${short(ci.id)}: diag: true от сервера — сборка для магазина, служебного режима нет, игнорирую")
            }
            return
        }
        diagCallId = ci.id
        diagLog("вызов ${short(ci.id)}: служебный (diag, «Позвонить разработчику») — пометка в call.state")
    }

    private fun dialVideo(ci: CallInfo) {
        // Исходящий видеозвонок: медиа запускается один раз, ringback — при каждом invited.
        if (ci.state != "invited" || ci.mediaType != "video" || ci.callerId != me()) return
        // Goes on only if this state became the current call.
        call?.takeIf { it.id == ci.id } ?: return
        // Media starts once per call id; a later invited for the same id only replays ringback.
        if (dialedFor != ci.id && mediaFor != ci.id) {
            dialedFor = ci.id
            // Громкую связь переключает система, если она ведёт этот вызов.
            media.routeBySystem = system?.takeIf { it.manages(ci.id) }?.let { s -> { s.setSpeaker(ci.id, it) } }
            media.dialVideo(ci.id)
        }
        sounds?.ringback()
    }

    /*
     * Tracks one current call and turns its server-reported states into actions. react prepares media
     * on invite, starts it on accept and on end stops it, plays the outcome sound and writes history.
     * mediaFor holds the id of the call whose media was started, so only that call stops media and any
     * other call just undoes its prepare. stateSyncSeen holds the ids the server returned during
     * reconciliation. closeCallsUnknownToServer and resolveHeldInvite read it, so it has to be filled
     * before they run. Phone calls from other apps and a missing microphone permission can also
     * cancel, reject or end the call.
     */

    fun closeCallsUnknownToServer() {
        val shown = listOfNotNull(shownIncoming).toSet() + systemIncoming.keys
        // Shown incoming calls are dismissed when they are not the current call and the server did
        // not return them. For example, shownIncoming A, systemIncoming keys {A, B} and seen {A}
        // dismiss only B.
        for (id in shown.filter { it != call?.id && it !in stateSyncSeen }) {
            CoreLog.i("CALL", "вызов ${short(id)} из push серверу не известен — убираю уведомление")
            // A deferred accept for that id is cleared and its job cancelled, so it cannot act
            // after its notification is gone.
            if (pendingAccept == id) { pendingAccept = null; pendingAcceptJob?.cancel() }
            recent.mark(id, RecentCalls.Kind.DISMISSED)
            clearUi(id, "cancelled")
        }
        // Отказ от звонка, которого сервер не прислал в сверке, больше не держим.
        pendingReject?.takeIf { it !in stateSyncSeen }?.let { pendingReject = null }
        // A live current call that the server did not return is ended locally. An incoming invite
        // still waiting on us counts as no_answer, and anything else counts as failed.
        call?.takeIf { it.state != "ended" && it.id !in stateSyncSeen }?.let {
            endLocally(
                if (it.state == "invited" && it.calleeId == me()) "no_answer" else "failed",
                "серверу не известен после переподключения", src = CallEndSource.LINK)
        }
    }

    // --- звонок ---
    private fun react(c: CallInfo) {
        // Nothing happens until our own id is known; a call counts as outgoing when we are its
        // caller.
        val me = me() ?: return
        val outgoing = c.callerId == me
        when (c.state) {
            "invited" -> {
                // Новый звонок: сбрасываем всё, что осталось от прошлого.
                if (mediaFor != c.id) CallAudioTrail.reset()
                connectedAt = null
                peerCameraOn = true
                peerCameraPaused = false
                sentCamera = null
                ongoingVideo = null
                videoDeclined = false
                systemSpeaker = null
                // Only output lists that belong to this call are kept; entries left from earlier
                // calls are dropped.
                systemOutputs.keys.retainAll(setOf(c.id))
                chosenOutput = null
                peerOnHold = false
                sentHold = null
                // Гудок только исходящему аудиозвонку.
                if (outgoing && c.mediaType != "video") sounds?.ringback()
                media.prepare(c.id, iceServers)
            }
            "ended" -> {
                systemOutputs.remove(c.id)
                offerJob?.cancel()
                videoOffer = null
                peerOnHold = false
                sentHold = null
                sentCamera = null
                // Only the call that started media stops it, with the server's reason; any other
                // call just undoes the prepare done at invite.
                if (mediaFor == c.id) {
                    media.stop(c.reason)
                    mediaFor = null
                } else {
                    media.unprepare(c.id)
                }
                sounds?.outcome(c.reason, outgoing)
                history?.add(c, outgoing, connectedAt, System.currentTimeMillis(), peerOf(c, me))
            }
            "accepted" -> if (mediaFor != c.id) {
                // Checking mediaFor first means a repeated accepted state does nothing, so media
                // starts at most once per call.
                recent.mark(c.id, RecentCalls.Kind.ANSWERED)
                sounds?.stop()
                // Без разрешения на микрофон звонок не запускаем, а завершаем.
                if (!micGranted()) {
                    CoreLog.e("CALL", "нет разрешения на микрофон — вызов ${short(c.id)} завершаю")
                    // The end event is handed to queueFinal before the local end, because the
                    // server already considers this call accepted.
                    queueFinal(c.id, endEvent(c.id, true))
                    endLocally("failed", "нет микрофона", "mic_denied", CallEndSource.MIC)
                    return
                }
                mediaFor = c.id
                // Если звонок ведёт системный слой, выбор динамика уходит ему.
                val managing = system?.takeIf { it.manages(c.id) }
                // When the system layer manages this call, speaker changes go to it through this
                // lambda; otherwise null is passed.
                media.routeBySystem = managing?.let { sys -> { speaker: Boolean -> sys.setSpeaker(c.id, speaker) } }
                val diag = diagCallId == c.id
                // Свой relay учитываем, только если он выдан для этого звонка.
                val vpnNode = ownRelayFor?.takeIf { it.first == c.id }?.second
                CallRouteHint.withOwn(vpnNode, diag, routeVpnNode) {
                    media.start(c.id, outgoing, iceServers, c.mediaType == "video")
                }
            }
        }
    }

    private fun endedHere(id: String, cur: CallInfo?) = cur?.run { id == this.id && state == "ended" } == true ||
        recent.endedOrDismissed(id)

    // Settles a held incoming invite exactly once: it is cleared first, so a second call returns
    // early.
    internal fun resolveHeldInvite() {
        val held = heldInvite ?: return
        heldInvite = null
        val id = held.optString("call_id")
        val stillAlive = call?.state == "accepted"
        // The invite is shown only when our call is not accepted and the server confirmed the
        // invite's id; otherwise it is dismissed and its UI cleared.
        if (!stillAlive && id in stateSyncSeen) {
            CoreLog.i("CALL", "вызов ${short(id)}: наш разговор закрыт — показываю входящий")
            onState(held)
        } else {
            CoreLog.e("CALL", "вызов ${short(id)}: " +
                (if (id !in stateSyncSeen) "сервер его в сверке не прислал" else "наш разговор у сервера жив") +
                " — входящий не принимаю")
            recent.mark(id, RecentCalls.Kind.DISMISSED)
            clearUi(id, "cancelled")
        }
    }

    // Wraps the handler in bySrc with CallEndSource.OTHER_CALL.
    fun onForeignCall(state: ForeignCall) = bySrc(CallEndSource.OTHER_CALL) { onForeignCallSrc(state) }

    private fun onForeignCallSrc(state: ForeignCall) {
        // Only a call still in invited state reacts. An outgoing call is cancelled on any non-idle
        // foreign state, while an incoming call is rejected only on OFFHOOK and keeps ringing
        // during RINGING.
        val c = call?.takeIf { it.state == "invited" } ?: return
        // Звонком, который ведёт системный слой, здесь не распоряжаемся.
        if (system?.manages(c.id) == true) return
        val outgoing = c.callerId == me()
        if (outgoing && state != ForeignCall.IDLE) {
            CoreLog.i("CALL", "чужой звонок на телефоне — наш исходящий ${short(c.id)} отменяю (ADR-182 а)")
            cancel()
        } else if (!outgoing && state == ForeignCall.OFFHOOK) {
            CoreLog.i("CALL", "приняли чужой звонок — наш входящий ${short(c.id)} отклоняю (ADR-182 а)")
            reject()
        } else if (!outgoing && state == ForeignCall.RINGING) {
            CoreLog.i("CALL", "чужой звонок звонит — наш входящий ${short(c.id)} звонит дальше")
        }
    }

    /**
     * Сервер ответил busy на call.create: повторяем call.end для недавнего
     * завершённого звонка и, если своего живого звонка нет, показываем
     * локально завершённый звонок с причиной previous_call_ending.
     */
    private fun previousCallEnding(exceptId: String?) {
        val now = System.currentTimeMillis()
        recent.latestEndedOrDismissed()?.let { lastId ->
            CoreLog.i("CALL", "повторяю call.end для недавнего ${short(lastId)} — сервер считает его живым")
            // The end event for the most recent ended or dismissed call is sent again right away
            // through link.sendEvent.
            if (link.sendEvent(endEvent(lastId, false)) == null) {
                CoreLog.e("CALL",
                    "busy на call.create, а недавних завершённых здесь нет — повторять нечего")
            }
        } ?: CoreLog.e("CALL",
            "busy на call.create, а недавних завершённых здесь нет — повторять нечего")
        val call = call
        // The placeholder is set only when there is no call or it has already ended, so a live
        // call is never overwritten.
        if (call == null || call.state == "ended") {
            val pend = createFor ?: ("" to "audio")
            exceptId?.let {
                logCallEnd(it, "outgoing_pending", "failed", CallEndSource.SERVER,
                    "сервер: busy — прежний вызов ещё завершается")
            }
            // With no server id, a random local- id is used. For example, a null createFor and a
            // null exceptId give an ended audio call with an empty callee, error code 1 and
            // endDetail previous_call_ending.
            this.call = CallInfo(
                id = exceptId ?: "local-${UUID.randomUUID()}",
                state = "ended",
                reason = "failed", version = 1, callerId = me() ?: "",
                calleeId = pend.first, mediaType = pend.second, createdAt = now,
                endDetail = "previous_call_ending")
            refresh()
        }
    }

    // Only an accepted call is checked. If the permission is gone, the call ends the same way as
    // when the permission is missing at accept time.
    internal fun checkMicPermission() {
        val c = call?.takeIf { it.state == "accepted" } ?: return
        if (!micGranted()) {
            CoreLog.e("CALL", "доступ к микрофону отозван в ходе звонка ${short(c.id)} — завершаю")
            queueFinal(c.id, endEvent(c.id, true))
            endLocally("failed", "доступ к микрофону отозван", "mic_denied", CallEndSource.MIC)
        }
    }

    /*
     * Sets up outgoing calls and keeps the local call state for the UI port. place refuses a second
     * call while one is active or a create is pending, and refuses when the microphone or the system
     * blocks it; otherwise it stores a PendingCreate, arms a deadline job and hands off to sendCreate.
     * sendCreate sends call.create over the link, or asks the link to reconnect once while signed out.
     * If no call is created within createQueueMs, expireCreate fails the call, may remember a late
     * cancel and writes history. Every step checks the pending create by identity, so stale jobs and
     * sends do nothing, and sessionEnded clears all of this state.
     */
    /*
     * clock supplies the millisecond timestamps used for tap-to-screen latency and late-cancel times,
     * and createQueueMs bounds how long a create may wait from the tap.
     */

    /** Сессии больше нет: снимаем ожидающий вызов и входящие, завершаем текущий звонок. */
    fun sessionEnded() {
        // The pending create is dropped first, so its deadline job cannot later run expireCreate
        // against a finished session.
        val pc = pendingCreate
        if (pc != null) {
            dropPendingCreate(pc)
            CoreLog.i("CALL", "call.create ${short(pc.eventId)} снят: сессии больше нет")
            if (pc.screen) earlyEnded(pc, "failed", "сессии больше нет")
        }
        lateCancel = null
        pendingAccept = null
        pendingAcceptJob?.cancel()
        pendingReject = null
        pushSeen.clear()
        heldInvite = null
        (setOfNotNull(shownIncoming) + systemIncoming.keys).filter { it != call?.id }.forEach {
            recent.mark(it, RecentCalls.Kind.DISMISSED)
            clearUi(it, "failed")
        }
        endLocally("failed", "сессии больше нет (вход на другом телефоне)", src = CallEndSource.SIGNOUT)
        dropPendingFinals("вытеснение")
    }

    /** Начать звонок собеседнику. */
    override fun start(toUserId: String, media: MediaType) = place(toUserId, media, diag = false, userInitiated = true)

    /**
     * Служебный звонок с diag: только если сборка это разрешает и адресат совпадает с `developer_user_id`.
     * Пустой или другой адрес — обычный звонок без diag.
     */
    fun startDiag(toUserId: String, media: MediaType) {
        // Only builds that set diagAllowed can place a diag call; otherwise the failure callback
        // gets "diag_unavailable" and nothing is placed.
        if (!diagAllowed) {
            CoreLog.e("CALL", "служебный звонок ${short(toUserId)} не начат: сборка для магазина — сценария «Позвонить разработчику» нет")
            onCreateFailed?.invoke("diag_unavailable"); return
        }
        val dev = developerUserId()
        // A null, empty or different developer id downgrades to a normal call, still with
        // userInitiated false, so the calling screen is not refreshed right away.
        if (dev.isNullOrEmpty() || dev != toUserId) {
            diagLog("звонок ${short(toUserId)}: адресат не разработчик (developer_user_id " +
                    (if (dev.isNullOrEmpty()) "нет" else "другой") + ") — обычный звонок без diag")
            place(toUserId, media, diag = false, userInitiated = false); return
        }
        place(toUserId, media, diag = true, userInitiated = false)
    }

    private fun place(toUserId: String, media: MediaType, diag: Boolean, userInitiated: Boolean) {
        // The tap time is taken before any checks, so lastTapToScreenMs includes their cost.
        val tappedAt = clock()
        // На активном звонке или уже начатой call.create повторный звонок не начинаем.
        val active = call
        // A call in state "ended" does not block, so a fresh call can follow a finished or locally
        // failed one.
        if (active != null && active.state != "ended") { CoreLog.i("CALL", "уже идёт вызов ${short(active.id)} — повторный звонок пропущен"); return }
        val pending = pendingCreate
        if (pending != null) { CoreLog.i("CALL", "вызов уже создаётся (${short(pending.eventId)}, ждём ответа сервера) — повторный звонок пропущен"); return }
        // Причина, по которой звонок начинать нельзя (null — можно).
        val blocked = when {
            !micGranted() -> "нет разрешения на микрофон"
            system?.outgoingPermitted() == false -> "Android не разрешает звонок: идёт обычный или экстренный звонок"
            else -> null
        }
        if (blocked != null) {
            CoreLog.e("CALL", "звонок ${short(toUserId)} не начат: $blocked")
            val selfId = me() ?: ""
            // A blocked attempt becomes an already-ended call with a "local-" random id; it is
            // never sent, and because its state is "ended" it does not block the next attempt.
            val failedId = "local-${UUID.randomUUID()}"; val at = System.currentTimeMillis()
            call = CallInfo(failedId, state = "ended", reason = "failed", version = 1,
                callerId = selfId, calleeId = toUserId,
                mediaType = if (media == MediaType.VIDEO) "video" else "audio",
                createdAt = at)
            refresh(); return
        }
        clearEnded()
        val mt = if (media == MediaType.VIDEO) "video" else "audio"
        // Новый вызов снимает позднюю отмену прежнего.
        lateCancel = null
        // The random eventId is reused on every resend of the same create.
        val pc = PendingCreate(UUID.randomUUID().toString(), toUserId, mt, diag, userInitiated, tappedAt)
        pendingCreate = pc; createFor = toUserId to mt
        // Не отправленный или оставшийся без ответа call.create истекает через createQueueMs.
        pc.deadline = scope.launch { delay(createQueueMs); expireCreate(pc) }
        CoreLog.i("CALL", "звоню ${short(toUserId)} (${if (mt == "video") "видео" else "голос"}"
            + (if (diag) ", служебный: diag" else "") + ")")
        // Экран «Вызов…» показываем сразу, не дожидаясь связи и создания звонка.
        if (userInitiated) {
            refresh()
            lastTapToScreenMs = clock() - tappedAt
            CoreLog.i("CALL", "экран «Вызов…» показан сразу (${short(pc.eventId)}), за ${lastTapToScreenMs} мс от нажатия; связь и создание звонка — за ним")
        }
        sendCreate(pc)
    }

    /** Шлёт создание вызова, пока он ещё ожидает; без связи будит переподключение. */
    private fun sendCreate(p: PendingCreate) {
        // Identity, not equality: a create that is no longer the pending one is never sent.
        if (p !== pendingCreate) return
        // A null userId means the link is not signed in yet; the create stays pending until its
        // deadline.
        if (link.userId.value == null) {
            CoreLog.i("CALL", "call.create ${short(p.eventId)} в очереди до входа: нет связи (предел ${createQueueMs / 1000} с от нажатия)")
            hurryReconnect(p); return
        }
        link.sendEvent(JSONObject().put("type", "call.create").put("callee_id", p.to).put("media_type", p.mt)
            .also { if (p.diag) it.put("diag", true) }, p.eventId)
        // expireCreate uses sends to tell "no connection" (0) from "no answer" (more than 0).
        p.sends++
        if (p.sends > 1)
            CoreLog.i("CALL", "call.create ${short(p.eventId)} отправлен снова после входа (тот же event_id, ${clock() - p.tappedAt} мс от нажатия)")
    }

    /** Будим переподключение один раз на ожидающий вызов. */
    internal fun hurryReconnect(p: PendingCreate) {
        // The hurried flag limits reconnectSoon to one call per pending create.
        if (p.hurried || p !== pendingCreate) return
        p.hurried = true
        link.reconnectSoon("звонок ждёт отправки (${short(p.eventId)})")
    }

    /** Известен ли вызов [id]: текущий, приглашённый, недавний или экранный алиас. */
    private fun knownCall(id: String): Boolean =
        call?.id == id || id in seenInvited || recent.kind(id) != null || id == screenAlias?.first

    private fun dropPendingCreate(p: PendingCreate) {
        /**
         * Cancelling the deadline stops a later expireCreate; pendingCreate is cleared only if it
         * is still this same object.
         */
        p.deadline?.cancel(); p.deadline = null
        if (pendingCreate === p) pendingCreate = null
    }

    /** Предел очереди истёк, а вызов так и не создан: звонок не удался. */
    private fun expireCreate(p: PendingCreate) {
        if (pendingCreate !== p) return
        dropPendingCreate(p)
        CoreLog.e("CALL", "call.create ${short(p.eventId)}: ${if (p.sends == 0) "связи с сервером не было" else "сервер не ответил"} " +
            "за ${createQueueMs / 1000} с от нажатия — звонок не удался")
        // create уже уходил на сервер: запоминаем адресата для поздней отмены.
        if (p.sends > 0)
            // The callee is remembered because the server may still create the call after the
            // client gave up.
            lateCancel = LateCancel(p.to, clock())
        onCreateFailed?.invoke("create_not_delivered")
        if (p.screen) earlyEnded(p, "failed", "предел ожидания связи")
        // Записываем неудачный звонок в историю, если известно, кто вошёл.
        val selfId = me()
        // A failed entry needs the caller id. For example, with me() returning "u1", a call to
        // "u2" is stored as caller u1, callee u2, end_reason "failed".
        if (selfId != null && history != null) {
            history.add(CallInfo(p.eventId, state = "ended", reason = "failed", version = 1,
                callerId = selfId, calleeId = p.to, mediaType = p.mt,
                createdAt = System.currentTimeMillis()), true, null,
                System.currentTimeMillis(), peerRef(p.to))
            return
        }
        CoreLog.e("CALL", "call.create ${short(p.eventId)}: «не удалось» не записано в историю — неизвестно, кто вошёл")
    }

    /*
     * Turns call actions from the UI port into call.* events sent over the link and keeps the current
     * call in call, calling refresh after each change. Before the server answers call.create,
     * pendingCreate stands in for the call. Cancelling in that gap can close the "Calling…" screen as
     * an ended call, or arm lateCancel so that a call later arriving for the same callee is cancelled
     * or ended by its call_id. acceptSent keeps repeated accepts of one call from sending twice. Mute,
     * speaker and output choice go through media, and a coroutine polls the media byte counters every
     * audioCheckMs until stopAudioWatch cancels it.
     */
    /*
     * Звонки: жизненный цикл call.*, удержание, выбор устройства вывода
     * и сторож слышимости.
     */

    /** Экран «Вызов…» закрыт до ответа сервера: показываем его как завершённый звонок. */
    private fun earlyEnded(p: PendingCreate, reason: String, why: String) {
        val c = call
        // A call that exists and is not ended means the server already answered, so the pending
        // screen must not replace it.
        if (c != null && c.state != "ended") return
        CoreLog.i("CALL", "экран «Вызов…» ${short(p.eventId)} закрыт до ответа сервера: $why ($reason)")
        // Example: reason "cancelled" with endSrc null gives UI; a why starting with "сервер"
        // gives SERVER; any unmatched why falls through to SIGNOUT.
        val src = when {
            reason == "cancelled" -> endSrc ?: CallEndSource.UI
            why.startsWith("сервер") -> CallEndSource.SERVER
            why == "предел ожидания связи" -> CallEndSource.LINK
            else -> CallEndSource.SIGNOUT
        }
        logCallEnd(p.eventId, "outgoing_pending", reason, src, why)
        // No call_id exists yet, so the ended record uses the pending event id, with me() or an
        // empty string as caller.
        call = CallInfo(p.eventId, "ended", reason, 1, me() ?: "", p.to, p.mt, System.currentTimeMillis())
        refresh()
    }

    /**
     * Пришедший вызов отменён пользователем ещё до ответа сервера на call.create:
     * отменяем или завершаем его по call_id. true — вызов поглощён.
     */
    private fun lateCancelled(info: CallInfo): Boolean {
        val late = lateCancel ?: return false
        // A newer pending create, or a call to a different callee, leaves the record armed.
        if (pendingCreate != null || info.calleeId != late.to) return false
        // Calls already current or already in recent are not consumed here.
        if (call?.id == info.id || recent.kind(info.id) != null) return false
        // The record is cleared before the window check, so it is used at most once. Example:
        // cancel at 0 and call at 130000 gives 130000 > 120000, and the call is handled normally.
        lateCancel = null
        if (clock() - late.at > LATE_CANCEL_WINDOW_MS) return false
        // Marking ENDED makes a repeat of this call_id fail the recent.kind check above.
        recent.mark(info.id, RecentCalls.Kind.ENDED)
        when (info.state) {
            "invited" -> {
                CoreLog.i("CALL", "вызов ${short(info.id)} пришёл после отмены до ответа сервера — отменяю по call_id")
                act("call.cancel", info.id)
            }
            "accepted" -> {
                CoreLog.i("CALL", "вызов ${short(info.id)} принят после отмены до ответа сервера — завершаю")
                // An accepted call can no longer be cancelled, so a final end event is queued
                // instead.
                queueFinal(info.id, endEvent(info.id, false))
            }
            else -> CoreLog.i("CALL", "вызов ${short(info.id)} после отмены до ответа сервера уже ${info.state} — отменять нечего")
        }
        return true
    }

    override fun accept() {
        // Only an incoming invite where this user is the callee can be accepted.
        val c = call?.takeIf { it.state == "invited" && it.calleeId == me() }
        if (c == null) {
            CoreLog.i("CALL", "принять: входящего нет")
            return
        }
        // The microphone check comes before the duplicate check, so a missing permission rejects
        // the call even after an accept was sent.
        if (!micGranted()) {
            CoreLog.e("CALL", "принять ${short(c.id)}: нет разрешения на микрофон — отклоняю")
            act("call.reject", c.id)
            endLocally("failed", "нет микрофона", src = CallEndSource.MIC)
            return
        }
        // The same call_id sends nothing again; a different call_id replaces the stored pair.
        if (acceptSent?.first == c.id) {
            CoreLog.i("CALL", "принять ${short(c.id)}: ответ уже отправлен — повтор пропущен (Д-158)")
            return
        }
        sounds?.stop()
        acceptSent = c.id to link.sendEvent(JSONObject().put("type", "call.accept").put("call_id", c.id))
    }

    override fun reject() {
        val c = call
        if (c != null && c.state == "invited") {
            act("call.reject", c.id)
            endLocally("rejected", "отклонили сами")
        }
    }

    override fun cancel() {
        // The pending path returns early and never touches call.
        pendingCreate?.let { pc ->
            dropPendingCreate(pc)
            // call.create уже ушёл — вызов ещё может прийти, его отменим по call_id
            if (pc.sends > 0) {
                // Armed only when call.create went out at least once; with zero sends the server
                // never heard of the call.
                lateCancel = LateCancel(pc.to, clock())
            }
            CoreLog.i(
                "CALL",
                "call.create ${short(pc.eventId)} отменён до ответа сервера: " +
                    (if (pc.sends == 0) "не отправлялся — серверу ничего"
                    else "уже отправлен — вызов, если придёт, отменю по call_id")
            )
            // Without a shown screen, nothing is recorded as ended.
            if (pc.screen) {
                earlyEnded(pc, "cancelled", "отменили сами")
            }
            return
        }
        val c = call
        if (c != null && c.state == "invited") {
            act("call.cancel", c.id)
            endLocally("cancelled", "отменили сами")
        }
    }

    override fun end() {
        // With a create pending and no live call, end acts as cancel; a live invited or accepted
        // call falls through.
        if (pendingCreate != null) {
            val state = call?.state
            if (state == null || state == "ended") {
                cancel()
                return
            }
        }
        val c = call ?: return
        val callState = c.state
        if (callState == "invited") {
            // For an invite, the caller cancels and the callee rejects.
            if (c.callerId == me()) cancel() else reject()
            return
        }
        // Ended or other states send nothing.
        if (callState != "accepted") return
        act("call.end", c.id)
        endLocally("completed", "завершили сами")
    }

    override fun setMicMuted(muted: Boolean) {
        // Unmuting a held call needs the system to resume it; if that fails, mute stays as it was.
        if (!muted && media.held) {
            val id = call?.id
            if (id == null || system?.resume(id) != true) {
                CoreLog.e("CALL", "микрофон не включён: вызов на удержании, пока идёт обычный звонок")
                refresh()
                return
            }
        }
        media.muted = muted
        refresh()
    }

    /**
     * The external id goes through callIdOf before the shared resume path.
     */
    override fun resumeCall(callId: String) = resumeByUser(callIdOf(callId))

    fun resumeByUser(callId: String) {
        if (call?.id == callId && media.held) {
            if (system?.resume(callId, true) == true) return
            CoreLog.e("CALL", "«Вернуться к разговору» ${short(callId)}: система не сняла удержание")
            return
        }
        CoreLog.i("CALL", "«Вернуться к разговору» ${short(callId)}: вызов не на удержании")
    }

    override fun setSpeaker(on: Boolean) {
        CoreLog.i("CALL", "звук: просят ${if (on) "громкую" else "трубку"}")
        // Switching speaker drops any device picked by hand.
        chosenOutput = null
        media.speaker = on
        refresh()
    }

    override fun setAudioOutput(id: String) {
        val callId = call?.id ?: run {
            CoreLog.e("CALL", "звук: выбор устройства без звонка — пропуск")
            return
        }
        // список устройств читаем заново в момент выбора
        val current = outputsNow().first
        val output = current.firstOrNull { it.id == id }
        if (output == null) {
            CoreLog.e("CALL", "звук: устройства нет в списке (${current.size} доступно) — без изменений")
            refresh()
            return
        }
        CoreLog.i("CALL", "звук: выбрано ${AudioOutputs.describe(output)}")
        chosenOutput = id
        // A device picked by hand overrides the automatic speaker choice.
        media.dropAutoSpeaker()
        selectOutput(callId, id)
    }

    /** Сторож слышимости: раз в [audioCheckMs] снимает счётчики байтов медиа. */
    internal fun startAudioWatch() {
        // Calling start while the watch runs does nothing, so no second loop starts.
        if (audioWatch?.isActive == true) return
        // audioFlow is reset with the current time before the first sample.
        audioFlow.reset(clock())
        audioWatch = scope.launch {
            // The loop only ends when the Job is cancelled.
            while (true) {
                delay(audioCheckMs)
                media.audioBytes { sent, received -> onAudioBytes(sent, received) }
            }
        }
    }

    internal fun stopAudioWatch() {
        audioWatch?.cancel()
        // Clearing the Job lets the next startAudioWatch launch a fresh loop.
        audioWatch = null
        if (audioProblem != null) {
            audioProblem = null
            CoreLog.i("CALL", "звук: проверка остановлена (медиа не соединено)")
        }
    }

    /*
     * Runs one call behind the CallPort interface. It holds the current call and samples audio byte
     * counters to detect audio problems. It sends the audio output choice either to the system call
     * service or to the call media. It also runs the mid-call video handshake with the peer. A video
     * offer is either absent, OUTGOING or INCOMING, and each offer starts a cancellable timer on the
     * shared scope. Call-ending events go into a queue keyed by call id, which is sent once the link
     * has a user id. Most state changes end with a refresh() call.
     */

    /** Новый замер звука: при смене проблемы — запись в журнал и обновление. */
    private fun onAudioBytes(sent: Long?, received: Long?) {
        val c = call
        // Samples that arrive before the call is accepted, or after the watch stops, are dropped
        // entirely.
        if (c == null || c.state != "accepted" || audioWatch?.isActive != true) return
        val onHold = media.held || peerOnHold
        // sample returns the current problem or null. After it, incomingSilent and receivedGrew
        // describe this same sample and feed the repair call below.
        val now = audioFlow.sample(clock(), sent, received, media.muted, onHold)
        media.audioRepair(audioFlow.incomingSilent, audioFlow.receivedGrew, onHold)
        // note is non-null only when something should be logged. The silence limit is passed in
        // whole seconds, so both 8_000 ms and 8_500 ms become 8.
        val note = AudioFlow.note(audioProblem, now, onHold, media.muted, audioSilenceMs / 1000)
        if (note != null) {
            // A newly found problem is logged as an error, and a cleared one as info.
            if (now != null) CoreLog.e("CALL", note) else CoreLog.i("CALL", note)
            audioProblem = now
            refresh()
        }
    }

    /**
     * Выбор вывода звука: звонок, который ведёт система, переключает она,
     * остальные — медиа звонка.
     */
    private fun selectOutput(callId: String, id: String) {
        // system is nullable, so the == true check sends the choice to media when there is no
        // system or it does not manage this call.
        if (system?.manages(callId) == true) system.setOutput(callId, id)
        else media.setOutput(id)
    }

    /**
     * With no call, the result is an empty list and null. A system-managed call with no stored
     * snapshot gives the same result.
     */
    private fun outputsNow(): Pair<List<AudioOutput>, AudioOutput?> {
        val c = call ?: return emptyList<AudioOutput>() to null
        if (system?.manages(c.id) == true) return systemOutputs[c.id] ?: (emptyList<AudioOutput>() to null)
        return media.outputs.value
    }

    internal fun fallbackIfGone(list: List<AudioOutput>) {
        val c = call ?: return
        // When fallbackFor gives null, the current choice stays as it is.
        val next = AudioOutputs.fallbackFor(chosenOutput, list) ?: return
        CoreLog.i("CALL", "звук: выбранное устройство пропало — откат на ${AudioOutputs.describe(next)}")
        // chosenOutput is cleared before switching, so the fallback device is not kept as the
        // user's own pick.
        chosenOutput = null
        selectOutput(c.id, next.id)
    }

    override fun setCamera(on: Boolean) {
        media.setCamera(on)
        refresh()
    }

    override fun switchCamera() { media.switchCamera() }

    override fun remoteVideoView() = media.remoteView()

    /** Перерисовать видео, пока идёт разговор. */
    fun relayoutVideo(why: String) {
        // Outside an accepted call the request does nothing.
        if (call?.state == "accepted") media.relayoutVideo(why)
    }

    override fun localVideoView() = media.localView()

    // ---- видео по уже идущему звонку: запрос, ответ, переход на аудио ----
    override fun requestVideo() {
        val c = call?.takeIf { it.state == "accepted" }
        if (c == null) {
            CoreLog.i("CALL", "видео: разговора нет — запрос не отправлен")
            return
        }
        // A second request is refused while video already runs or an offer is pending, so only one
        // offer timer exists.
        if (media.video.value.isVideo || videoOffer != null) {
            CoreLog.i("CALL", "видео: уже идёт или запрос уже отправлен")
            return
        }
        // Без активной связи запрос не отправляем.
        if (media.state.value != MediaState.ACTIVE) {
            CoreLog.e("CALL", "видео: связи сейчас нет (${media.state.value}) — запрос не отправлен")
            return
        }
        // The request goes to the peer first. An outgoing offer that times out flashes the
        // declined state, just as a real decline does.
        sendVideo(c.id, "request")
        videoOffer = VideoOffer.OUTGOING
        armOfferTimer(declinedOnTimeout = true)
        CoreLog.i("CALL", "видео: запрос собеседнику")
        refresh()
    }

    override fun answerVideo(accept: Boolean) {
        // An answer is accepted only while an incoming offer is pending during an accepted call.
        val c = call?.takeIf { it.state == "accepted" && videoOffer == VideoOffer.INCOMING }
        if (c == null) {
            CoreLog.i("CALL", "видео: запроса собеседника нет")
            return
        }
        sendVideo(c.id, if (accept) "accept" else "decline")
        videoOffer = null
        // Cancelling the timer keeps it from firing later for this offer.
        offerJob?.cancel()
        if (accept) media.upgradeToVideo()
        CoreLog.i("CALL", "видео: ответ — ${if (accept) "включить" else "нет"}")
        refresh()
    }

    override fun switchToAudio() {
        val c = call?.takeIf { it.state == "accepted" } ?: return
        if (!media.video.value.isVideo) { CoreLog.i("CALL", "видео и так не идёт"); return }
        sendVideo(c.id, "off")
        media.downgradeToAudio()
        videoOffer = null; offerJob?.cancel()
        CoreLog.i("CALL", "видео: переход на аудио")
        refresh()
    }

    /** Сигнал собеседника по видео. */
    private fun videoSignal(action: String) {
        // Video signals that arrive with no current call are ignored without logging.
        val c = call ?: return
        when (action) {
            "request" -> if (media.video.value.isVideo) {
                // Видео уже идёт — сразу подтверждаем.
                sendVideo(c.id, "accept")
            } else {
                // An incoming offer that times out is cleared quietly, with no declined flash.
                videoOffer = VideoOffer.INCOMING
                armOfferTimer(declinedOnTimeout = false)
            }
            "accept" -> if (videoOffer == VideoOffer.OUTGOING) {
                videoOffer = null; offerJob?.cancel()
                media.upgradeToVideo()
            }
            "decline" -> if (videoOffer == VideoOffer.OUTGOING) {
                videoOffer = null; offerJob?.cancel()
                flashDeclined()
            }
            "off" -> { media.downgradeToAudio(); videoOffer = null; offerJob?.cancel() }
            else -> CoreLog.e("CALL", "видео: неизвестное действие «$action» — пропуск")
        }
        // Every action is logged and refreshed here, including unknown ones.
        CoreLog.i("CALL", "видео: от собеседника — $action")
        refresh()
    }

    private fun sendVideo(id: String, action: String) {
        // The sent event looks like {"type":"call.video","call_id":id,"action":"request"}.
        link.sendEvent(JSONObject().put("type", "call.video").put("call_id", id).put("action", action))
    }

    /** Если ответ не пришёл вовремя, предложение снимается; `decline` собеседнику
     *  при этом не шлём. */
    private fun armOfferTimer(declinedOnTimeout: Boolean) {
        // Any earlier timer is cancelled first, so only one runs at a time.
        offerJob?.cancel()
        offerJob = scope.launch {
            delay(videoOfferTimeoutMs)
            // If the offer was answered or cleared in the meantime, the timer ends quietly.
            if (videoOffer == null) return@launch
            videoOffer = null
            CoreLog.i("CALL", "видео: нет ответа за ${videoOfferTimeoutMs / 1000} с — запрос снят")
            if (declinedOnTimeout) flashDeclined() else refresh()
        }
    }

    private fun flashDeclined() {
        videoDeclined = true
        refresh()
        // The flag goes back to false after 3 s. Overlapping flashes each launch their own reset.
        scope.launch { delay(CallTuning.VIDEO_DECLINED_SHOWN_MS); videoDeclined = false; refresh() }
    }

    private fun act(type: String, id: String) {
        // The body holds only the event type and the call id.
        queueFinal(id, JSONObject().put("type", type).put("call_id", id))
    }

    /**
     * Queued events are sent only once the link has a user id.
     */
    private fun canSendFinals(): Boolean = link.userId.value != null

    /** Ставит отбой звонка в очередь; при наличии связи очередь сразу уходит. */
    private fun queueFinal(callId: String, body: JSONObject) {
        // Only one queued event is kept per call id. A second one is ignored while the first is
        // still in the map.
        if (pendingFinals.containsKey(callId)) {
            CoreLog.i("CALL", "отбой для ${short(callId)} уже в очереди — второй не ставлю")
            return
        }
        val queuedAt = clock()
        // Each queued event gets a random event id, which is passed to sendEvent along with the
        // body.
        pendingFinals[callId] = PendingFinal(body, queuedAt, UUID.randomUUID().toString())
        if (canSendFinals()) {
            // Flushing sends the whole queue, not just this new entry.
            flushPendingFinals()
            return
        }
        CoreLog.i(
            "CALL",
            "отбой ${body.optString("type")} для ${short(callId)} в очереди: нет связи с сервером — уйдёт после переподключения"
        )
    }

    /** Отправляет отбои из очереди; пролежавшие 180 с и дольше выбрасываются. */
    private fun flushPendingFinals() {
        if (!canSendFinals()) return
        val now = clock()
        // The loop runs over a copy of the entries because stale entries are removed inside it.
        for ((callId, pending) in pendingFinals.entries.toList()) {
            // For example, an entry queued at 10_000 and flushed at 190_000 has waited 180_000 ms,
            // which meets the limit, so it is dropped.
            if (now - pending.queuedAt >= 180_000L) {
                pendingFinals.remove(callId)
                CoreLog.e(
                    "CALL",
                    "отбой ${pending.type} для ${short(callId)} не отправлен: связи не было дольше 180 с — сервер закрывает вызов сам"
                )
                continue
            }
            // Sent entries stay in the map, and only stale ones are removed here. A later flush
            // sends them again under the same eventId.
            link.sendEvent(pending.body, pending.eventId)
            CoreLog.i("CALL", "отбой ${pending.type} для ${short(callId)} отправлен")
        }
    }

    /**
     * Звонок, чей отбой в очереди отправлен под этим id события: `true` — под
     * текущим id, `false` — под одним из прежних.
     */
    private fun pendingFinalMatch(eventId: String): Pair<String, Boolean>? {
        if (eventId.isEmpty()) return null
        // The current event id is checked before the replaced ones. The first match in insertion
        // order wins.
        for ((callId, pending) in pendingFinals) {
            if (pending.eventId == eventId) return callId to true
            if (pending.replacedEventIds.contains(eventId)) return callId to false
        }
        return null
    }

    /*
     * CoreCall keeps the local view of one call and reconciles it with the server through events sent
     * over ChatLink. Hang-up events that still await a server answer live in pendingFinals, one per
     * call id. A late acceptance or a forbidden_transition reply can swap a queued cancel or reject
     * for call.end. Hold and camera state is remembered as sent, so the camera state can be repeated
     * after a reconnect. endLocally marks the call ended and then hands it to react, syncUi and
     * refresh, in that order; clearEnded later drops it and publishes null.
     */

    /** Собеседник принял вызов, который мы уже завершили у себя. */
    private fun lateAccepted(callId: String) {
        val type = pendingFinals[callId]?.type
        // With nothing queued for this call, a fresh call.end is queued.
        if (type == null) {
            CoreLog.i("CALL", "вызов ${short(callId)} принят после нашего конца — сообщаю серверу call.end")
            queueFinal(callId, endEvent(callId, false))
            return
        }
        // An already queued call.end covers this case, and a second one would duplicate it.
        if (type == "call.end") {
            CoreLog.i("CALL", "вызов ${short(callId)}: call.end уже в очереди — второй не нужен")
            return
        }
        upgradeToEnd(callId, "собеседник успел принять")
    }

    /** Заменяет отбой в очереди на call.end, если там ещё не call.end. */
    private fun upgradeToEnd(callId: String, why: String) {
        val pf = pendingFinals[callId] ?: return
        if (pf.type == "call.end") return
        CoreLog.i("CALL", "отбой ${pf.type} для ${short(callId)}: $why — заменяю на call.end")
        // The old event id is kept in replacedEventIds, so a reply that arrives later for it can
        // still be recognised.
        pf.replacedEventIds += pf.eventId
        pf.eventId = UUID.randomUUID().toString()
        pf.body = endEvent(callId, false)
        flushPendingFinals()
    }

    /** Сервер отклонил отбой: разбираем код ответа. */
    private fun finalRejected(callId: String, current: Boolean, code: String) {
        val pf = pendingFinals[callId] ?: return
        if (!current) {
            // Ответ на уже заменённый отбой.
            CoreLog.i("CALL", "отбой для ${short(callId)}: запоздалый ответ «$code» на заменённый отбой — всё решено заменой")
            return
        }
        when {
            // The server already has the call closed, so retrying is pointless and the entry is
            // removed.
            code == "call_not_active" || code == "call_not_found" -> {
                pendingFinals.remove(callId)
                CoreLog.i("CALL", "отбой ${pf.type} для ${short(callId)}: сервер ответил «$code» — вызов там уже закрыт, снят из очереди")
            }
            // Only cancel and reject are upgraded; a forbidden_transition on call.end falls to the
            // else branch and stays queued.
            code == "forbidden_transition" && (pf.type == "call.cancel" || pf.type == "call.reject") -> {
                // reject/cancel после принятия вызова — заменяем на call.end.
                upgradeToEnd(callId, "сервер ответил «forbidden_transition» (вызов уже принят)")
            }
            else -> {
                // Прочие ошибки: отбой остаётся в очереди.
                CoreLog.e("CALL", "сервер отклонил отбой ${pf.type} для ${short(callId)}: $code — повторю после переподключения")
            }
        }
    }

    private fun dropPendingFinals(why: String) {
        if (pendingFinals.isEmpty()) return
        CoreLog.i("CALL", "$why: отбоев в очереди снято — ${pendingFinals.size}")
        pendingFinals.clear()
    }

    private fun sendHold(id: String, held: Boolean) {
        sentHold = id to held
        link.sendEvent(JSONObject().put("type", "call.hold").put("call_id", id).put("held", held))
    }

    /** Паузу камеры шлём только вместе с on=false. */
    private fun sendCamera(s: SentCamera) {
        sentCamera = s
        val body = JSONObject().put("type", "call.camera").put("call_id", s.callId)
            .put("on", s.on)
        // For example, on=true with paused=true sends only on=true.
        if (s.paused && !s.on) body.put("paused", true)
        link.sendEvent(body)
    }

    /** Повторяет последнее состояние камеры после переподключения. */
    private fun resendCamera() {
        val s = sentCamera ?: return
        val live = call ?: return
        // Repeats only for the same call, while it is still accepted and local video is active.
        if (live.id != s.callId || live.state != "accepted" || !media.video.value.isVideo) return
        sendCamera(s)
        CoreLog.i("CALL", "камера (on=${s.on}, paused=${s.paused}) повторена после переподключения")
    }

    private fun endLocally(
        reason: String,
        why: String,
        detail: String? = null,
        src: CallEndSource? = null,
    ) {
        val cur = call ?: return
        // A second end for the same call is ignored, so the state, version and log entry change
        // once.
        if (cur.state == "ended") return
        CoreLog.i("CALL", "вызов ${short(cur.id)} закрыт у себя: $why ($reason)")
        // The source is taken from the argument first, then endSrc, then UI.
        logCallEnd(cur.id, cur.state, reason, src ?: endSrc ?: CallEndSource.UI, why)
        val ended = cur.copy(
            state = "ended",
            reason = reason,
            version = cur.version + 1,
            endDetail = detail,
        )
        call = ended
        react(ended)
        syncUi(ended)
        refresh()
    }

    /** Сообщает CallSystem видео-состояние вызова, только когда оно изменилось. */
    private fun reportSystemVideo(c: CallInfo, video: Boolean, v: VideoInfo) {
        val sys = system ?: return
        if (!sys.manages(c.id)) return
        val isSessionCall = c.id == systemVideo?.first
        // A video call outside the session is skipped until local video is active.
        if (!isSessionCall && c.mediaType == "video" && !v.isVideo) return
        // For example, cameraOn=true with paused=true reports the camera as off but paused.
        val reported = if (video) SystemVideo(
            v.cameraOn && !v.paused,
            peerCameraOn,
            v.paused || peerCameraPaused,
        ) else SystemVideo.AUDIO
        // For a new call the baseline is SystemVideo.initial for its media type, so an unchanged
        // initial state is never sent.
        val last = systemVideo.takeIf { isSessionCall }?.second
            ?: SystemVideo.initial(c.mediaType == "video")
        systemVideo = c.id to reported
        if (reported != last) sys.video(c.id, reported)
    }

    private fun clearEnded() {
        // Only an ended call is cleared; a live call keeps its state.
        if (call?.state != "ended") return
        clearJob?.cancel()
        call = null
        connectedAt = null
        _current.value = null
    }

    /*
     * Builds a single CallSnapshot in _current from the domain call, the media state and the VPN
     * status, and rebuilds it on every refresh. refresh picks one of three cases: a pending outgoing
     * create, no call at all, or the domain call. For the domain call it derives the phase from the
     * call state and the media state, re-evaluates both VPN hints, reports camera and ongoing-video
     * changes, and schedules clearing of an ended card. The hint methods keep per-call state and
     * launch coroutines on scope. Those coroutines change the same fields later and then call refresh
     * again.
     */
    /*
     * clock only times the VPN probe for the hint log line. vpnHintHoldMs is the debounce before the
     * VPN hint appears, and vpnVideoHintShowMs is how long the video hint stays up. When ui is null,
     * ongoing-video reports are skipped.
     */

    internal fun refresh() {
        // The pending create wins only while its screen flag is set and there is no live domain
        // call, that is, the call is null or ended.
        val pending = pendingCreate?.takeIf {
            val c = call
            it.screen && (c == null || c.state == "ended")
        }
        if (pending != null) {
            // Without this cancel, the clear job of an earlier ended call could null out this
            // pending snapshot 1800 ms later.
            clearJob?.cancel()
            _current.value = CallSnapshot(
                pending.eventId, peerRef(pending.to), CallDirection.OUTGOING,
                if (pending.mt == "video") MediaType.VIDEO else MediaType.AUDIO,
                CallPhase.OUTGOING, speakerOn = media.speaker,
            )
            return
        }

        val c = call
        if (c == null) {
            if (_current.value != null) {
                _current.value = null
            }
            return
        }
        // Without our own id only an ended call with an empty caller id can still be shown.
        val me = me() ?: if (c.callerId.isEmpty() && c.state == "ended") c.callerId else return
        val outgoing = c.callerId == me
        // An accepted call maps through the media state: ACTIVE or RECONNECTING pass through, and
        // any other media state shows as CONNECTING. Any call state other than invited or accepted
        // is ENDED.
        val p = when (c.state) {
            "invited" -> if (outgoing) CallPhase.OUTGOING else CallPhase.INCOMING
            "accepted" -> when (media.state.value) {
                MediaState.ACTIVE -> CallPhase.ACTIVE
                MediaState.RECONNECTING -> CallPhase.RECONNECTING
                else -> CallPhase.CONNECTING
            }
            else -> CallPhase.ENDED
        }
        if (p == CallPhase.ACTIVE && connectedAt == null) connectedAt = System.currentTimeMillis()
        // The hints depend on the phase and the VPN state, so they are re-evaluated on every refresh.
        vpnDialHint(c, p)
        val hint = vpnHintNow(c, p)
        val videoHint = vpnVideoHintNow(c, p)
        // For example, reason "unavailable" with detail "no_calls" gives CALLEE_NO_CALLS. An
        // unmapped reason gives FAILED. A phase that is not ENDED always gives null.
        val reason =
            if (p != CallPhase.ENDED) null
            else if (c.reason == "unavailable" && c.detail == "no_calls") CallEndReason.CALLEE_NO_CALLS
            else CoreChat.callEndReason(c.reason) ?: CallEndReason.FAILED
        // Once accepted, the actual media video state counts; before that, the requested media type.
        val v = media.video.value
        val videoNow = if (c.state == "accepted") v.isVideo else c.mediaType == "video"
        _current.value = CallSnapshot(
            callId = screenId(c.id), peer = peerOf(c, me),
            direction = if (outgoing) CallDirection.OUTGOING else CallDirection.INCOMING,
            mediaType = if (videoNow) MediaType.VIDEO else MediaType.AUDIO,
            phase = p, endReason = reason, connectedAt = connectedAt?.let(::Date),
            // micUnavailable mutes the button as well: without a microphone unmuting is meaningless.
            micMuted = media.muted || media.micUnavailable.value,
            // Prefer the selected output; fall back to the system state, then to the media setting.
            speakerOn = outputsNow().second?.let { it.kind == AudioOutputKind.SPEAKER } ?: systemSpeaker ?: media.speaker,
            cameraOn = v.isVideo && v.cameraOn, frontCamera = v.front,
            peerCameraOn = videoNow && peerCameraOn,
            cameraPaused = v.isVideo && v.paused,
            peerCameraPaused = videoNow && peerCameraPaused,
            // The video offer is shown only on an accepted call.
            videoOffer = if (c.state == "accepted") videoOffer else null,
            videoDeclined = videoDeclined,
            onHold = c.state == "accepted" && media.held,
            peerOnHold = c.state == "accepted" && peerOnHold,
            audioProblem = if (c.state == "accepted") audioProblem else null,
            audioOutputs = outputsNow().first,
            audioOutput = outputsNow().second,
            endDetail = if (p == CallPhase.ENDED) endDetailOf(c.endDetail) else null,
            micSilencedBySystem = c.state == "accepted" && media.micSilenced.value && !media.held,
            vpnHint = hint,
            vpnVideoHint = videoHint,
        )
        // Logs the audio route using the snapshot that was just published.
        logAudioRoute(c.id, p, _current.value!!)
        // On an accepted call with video (from the start or turned on in the call), report our
        // camera state to the peer when it changed.
        if (c.state == "accepted" && v.isVideo) {
            // The report is compared with the last one sent, so sendCamera runs only when the call
            // id, the camera state or the pause state differs.
            val report = SentCamera(c.id, v.cameraOn, v.paused)
            if (sentCamera != report) sendCamera(report)
        }
        // Tell the UI when the ongoing call switches between audio and video.
        if (c.state == "accepted" && ongoingFor == c.id) {
            val o = ongoingVideo
            // A report goes out only when ongoingVideo already holds this call's id and its flag
            // differs. For example, (id, false) with videoNow true becomes (id, true) and ui is
            // told.
            if (o?.first == c.id && (o == null || o.second != videoNow)) {
                ongoingVideo = c.id to videoNow
                ui?.ongoingVideo(c.id, peerOf(c, me), videoNow)
            }
        }
        if (c.state == "accepted") reportSystemVideo(c, videoNow, v)
        // Keep the ended card briefly, then clear it unless another call took its place.
        if (p == CallPhase.ENDED) {
            clearJob?.cancel()
            // After 1800 ms the card is cleared only if the same call is still stored and still
            // ended. A newer call or a revived state is left alone.
            clearJob = scope.launch {
                delay(CallTuning.ENDED_SHOWN_MS)
                if (call?.id == c.id && call?.state == "ended") {
                    call = null; connectedAt = null; _current.value = null
                }
            }
        }
    }

    // Only a foreign verdict for our phone counts; an unknown (null) verdict does not.
    private fun vpnHintCondition(p: CallPhase): Boolean {
        val s = media.vpnStatus.value
        // The verdict combines the phone taken from the VPN status with connForeign.
        val foreign = VpnVerdictRule.verdict(VpnVerdictRule.phoneOf(s.vpn), connForeign)
        return foreign == true &&
            (s.bypass == Bypass.IMPOSSIBLE || s.steer == Steer.FALLBACK) &&
            (p == CallPhase.CONNECTING || p == CallPhase.ACTIVE)
    }

    // The hint is shown after a debounce (vpnHintHoldMs), at most once per call.
    private fun vpnHintNow(c: CallInfo, p: CallPhase): Boolean {
        val condition = vpnHintCondition(p)
        // The dial hint owns this call and the hint was already shown: keep the state.
        if (vpnDialHintCall == c.id && vpnHintCall == c.id) return vpnHint
        // The hint is dropped when its condition fails or it belongs to another call. vpnHintCall
        // keeps its value, so the hint will not reappear for that call.
        if (vpnHint && (!condition || vpnHintCall != c.id)) {
            vpnHint = false
            vpnHideJob?.cancel()
            vpnHideJob = null
        }
        // A failing condition cancels the pending debounce, so a flicker during the hold restarts
        // the full wait.
        if (!condition || vpnHintCall == c.id) {
            vpnHoldJob?.cancel()
            vpnHoldJob = null
            return vpnHint
        }
        if (vpnHoldJob == null) {
            val callId = c.id
            vpnHoldJob = scope.launch {
                delay(vpnHintHoldMs)
                vpnHoldJob = null
                // After the wait, everything is checked again: the same call, not yet shown, and
                // the condition against the published phase. With no snapshot the phase counts as
                // ENDED, so the condition fails.
                val callNow = call ?: return@launch
                if (callNow.id != callId || vpnHintCall == callId) return@launch
                if (!vpnHintCondition(current?.phase ?: CallPhase.ENDED)) return@launch
                vpnHint = true
                vpnHintCall = callId
                // Log how long the VPN probe has been running.
                val probeStartedAt = media.vpnStatus.value.probeStartedAt
                val s = media.vpnStatus.value
                val fallback = s.steer == Steer.FALLBACK
                // The probe age is given in whole seconds, for example 2600 ms becomes 3.
                val cs = if (probeStartedAt == null) 0L
                else ((clock() - probeStartedAt) / 1000.0).roundToLong()
                val line = VpnProbeRule.hintLine(
                    VpnProbeRule.callTag(callId), cs,
                    if (fallback) s.bypass else Bypass.IMPOSSIBLE, fallback,
                )
                vpnHintLines.add(line)
                CoreLog.line(line)
                vpnHideJob = scope.launch { VpnHintHideTask(this@CoreCall, callId).run() }
                // A second refresh is needed so the snapshot picks up vpnHint = true.
                refresh()
            }
        }
        // While the debounce is pending, report the current state.
        return vpnHint
    }

    // One video hint per call while VpnVideoRule reports a limit and our camera is live.
    private fun vpnVideoHintNow(c: CallInfo, p: CallPhase): Boolean {
        // Same as in vpnHintNow.
        if (vpnDialHintCall == c.id && vpnVideoHintCall == c.id) return vpnVideoHint
        // Drop the hint on another call, on reconnect, on end, or once the limit is gone.
        if (vpnVideoHint && (vpnVideoHintCall != c.id || p == CallPhase.RECONNECTING ||
                p == CallPhase.ENDED || media.vpnVideoLimit.value == null)) {
            vpnVideoHint = false
            vpnVideoHideJob?.cancel()
            vpnVideoHideJob = null
        }
        // Once shown for a call, the video hint is never shown again for it, even after being
        // dropped.
        if (vpnVideoHintCall == c.id) return vpnVideoHint
        val limit = media.vpnVideoLimit.value ?: return vpnVideoHint
        val v = media.video.value
        // The hint appears only on an accepted call with a live, unpaused camera while CONNECTING
        // or ACTIVE.
        if (c.state == "accepted" && v.isVideo && v.cameraOn && !v.paused &&
            (p == CallPhase.CONNECTING || p == CallPhase.ACTIVE)) {
            val callId = c.id
            vpnVideoHint = true
            vpnVideoHintCall = callId
            val f = VpnVideoRule.hintLine(VpnProbeRule.callTag(callId), limit)
            vpnVideoHintLines.add(f)
            CoreLog.line(f)
            // After vpnVideoHintShowMs the hint is hidden and the snapshot rebuilt, but only if
            // the stored call is still this one.
            vpnVideoHideJob = scope.launch {
                delay(vpnVideoHintShowMs)
                vpnVideoHideJob = null
                // Hide only if the hint still belongs to this call.
                if (vpnVideoHint && call?.id == callId) {
                    vpnVideoHint = false
                    refresh()
                }
            }
        }
        // Report the current state so that a refresh does not hide a shown hint.
        return vpnVideoHint
    }

    /*
     * Runs the state of the current call for the UI behind CallPort. It shows and hides VPN hints
     * while an outgoing call is dialling, logs the audio route, and writes one CALLEND line per call.
     * It also maps call ids to the key the screen uses. All of these share the mutable `call`,
     * `routeLogged` and hint fields. The timer coroutines started on `scope` change the same fields
     * later and then call refresh. Each formatted log line goes both to CoreLog and to the matching
     * list passed to the constructor.
     */

    /**
     * VPN-подсказка при исходящем звонке. Показывается, когда VPN подтверждён
     * (для видео — если обход VPN не отмечен как возможный и известен лимит),
     * один раз на звонок и тип. Гаснет по таймеру vpnDialHintShowMs, а также
     * при ENDED/RECONNECTING или отрицательном вердикте VPN.
     */
    private fun vpnDialHint(c: CallInfo, phase: CallPhase) {
        // Подсказка уже показана для этого звонка — только уборка.
        if (vpnDialHintCall == c.id) {
            // Hides only on an explicit false verdict; a null (unknown) verdict leaves a visible
            // hint in place.
            if ((vpnHint || vpnVideoHint) &&
                (phase == CallPhase.ENDED || phase == CallPhase.RECONNECTING ||
                    media.vpnVerdictNow() == false)
            ) {
                vpnHint = false
                vpnVideoHint = false
                vpnDialHideJob?.cancel()
                vpnDialHideJob = null
            }
            // Обход VPN возможен — видео-подсказка больше не нужна.
            if (vpnVideoHint && vpnVideoHintCall == c.id &&
                media.vpnStatus.value.bypass == Bypass.POSSIBLE
            ) {
                // A later bypass=POSSIBLE status turns off a video hint already shown and writes a
                // "bypass_possible" off line to both logs.
                vpnVideoHint = false
                vpnDialHideJob?.cancel()
                vpnDialHideJob = null
                val why = VpnVideoRule.hintOffLine(
                    VpnProbeRule.callTag(c.id), "bypass_possible",
                )
                vpnVideoHintOffLines += CoreLog.format("VIDEO", why)
                CoreLog.i("VIDEO", why)
            }
            // Once vpnDialHintCall holds this id, later phases only do cleanup, even if the media
            // type changes.
            return
        }
        // New hints start only in OUTGOING; incoming calls and other phases never get one.
        if (phase != CallPhase.OUTGOING) return
        val video = c.mediaType == "video"
        if ((if (video) vpnVideoHintCall else vpnHintCall) == c.id) return
        // Без подтверждённого VPN подсказки нет.
        if (media.vpnVerdictNow() != true) return
        if (video && media.vpnStatus.value.bypass == Bypass.POSSIBLE) return
        val cid = c.id
        val tag = VpnProbeRule.callTag(cid)
        val line: String
        if (video) {
            // Without a known limit this returns before any state changes, so vpnDialHintCall
            // stays unset and a later phase may try again.
            val plan = vpnVideo ?: return
            vpnHint = false
            vpnHideJob?.cancel()
            vpnHideJob = null
            vpnVideoHint = true
            vpnVideoHintCall = cid
            line = VpnVideoRule.hintLine(tag, plan)
            vpnVideoHintLines += line
        } else {
            vpnVideoHint = false
            vpnVideoHideJob?.cancel()
            vpnVideoHideJob = null
            vpnHint = true
            vpnHintCall = cid
            // Showing the audio hint also cancels the separate hold job.
            vpnHoldJob?.cancel()
            vpnHoldJob = null
            val startedAt = media.vpnStatus.value.probeStartedAt
            // Секунды с начала VPN-пробы.
            val elapsed = startedAt?.let { ((clock() - it) / 1000.0).roundToLong() } ?: 0L
            // The bypass is always written as UNKNOWN here, whatever the current status says.
            line = VpnProbeRule.hintLine(tag, elapsed, Bypass.UNKNOWN)
            vpnHintLines += line
        }
        vpnDialHintCall = cid
        CoreLog.line(line)
        // Гасит подсказку по таймеру, если звонок всё ещё тот же.
        vpnDialHideJob = scope.launch {
            delay(vpnDialHintShowMs)
            // The timer drops its own reference first; it refreshes only if the same call is still
            // current and a hint is still visible.
            vpnDialHideJob = null
            if (call?.id == cid && (vpnHint || vpnVideoHint)) {
                vpnHint = false
                vpnVideoHint = false
                refresh()
            }
        }
    }

    /** Пишет в лог маршрут звука звонка (кроме INCOMING/ENDED); повтор той же
     * пары (звонок, маршрут) не пишется. */
    private fun logAudioRoute(id: String, phase: CallPhase, s: CallSnapshot) {
        if (phase == CallPhase.INCOMING || phase == CallPhase.ENDED) return
        // When the snapshot has no output kind, speakerOn chooses between "speaker" and "none".
        val kind = when (s.audioOutput?.kind) {
            null -> if (s.speakerOn) "speaker" else "none"
            AudioOutputKind.SPEAKER -> "speaker"
            AudioOutputKind.EARPIECE -> "earpiece"
            AudioOutputKind.BLUETOOTH -> "bluetooth"
            AudioOutputKind.WIRED -> "wired"
        }
        // Example: a second ("abc", "earpiece") returns here, while ("abc", "bluetooth") logs a
        // change from earpiece.
        if (routeLogged == id to kind) return
        // The previous route counts only for the same call; the first route of a new call passes
        // null.
        val previous = routeLogged?.takeIf { it.first == id }?.second
        routeLogged = id to kind
        CallAudioTrail.route(previous, kind)
        val line =
            CoreLog.format(
                "AUDIO",
                "route=$kind call=${VpnProbeRule.callTag(id)} " +
                    "media=${if (s.mediaType == MediaType.VIDEO) "video" else "audio"}",
            )
        audioRouteLines += line
        CoreLog.line(line)
    }

    private fun peerOf(c: CallInfo, me: String): PeerRef =
        peerRef(if (c.callerId == me) c.calleeId else c.callerId)

    private fun peerRef(id: String): PeerRef {
        // A missing profile name becomes an empty string; inContacts is true only if the address
        // book has a name.
        val profile = names.profileName(id)
        val contact = names.bookName(id)
        return PeerRef(
            userId = id,
            profileName = profile ?: "",
            bookName = contact,
            nameColor = names.peerColor(id),
            phoneE164 = names.phone(id),
            inAddressBook = names.bookName(id) != null,
        )
    }

    /** Выполняет block с временно выставленным источником завершения звонка. */
    private inline fun <T> bySrc(src: CallEndSource, block: () -> T): T {
        // The finally block restores the outer value even if block throws, so nested bySrc calls
        // unwind correctly.
        val prev = endSrc
        endSrc = src
        return try {
            block()
        } finally {
            endSrc = prev
        }
    }

    /** Одна строка CALLEND на звонок. */
    private fun logCallEnd(id: String, prev: String, detail: String?, src: CallEndSource, code: String) {
        // Only the most recently logged id is remembered, so a repeat is suppressed only for that
        // call.
        if (callEndLogged == id) return
        callEndLogged = id
        // The module field is the last route logged for this call, or "-" if no route was logged.
        val module = routeLogged?.takeIf { it.first == id }?.second ?: "-"
        val line = CoreLog.format(
            "CALLEND",
            CallEndLog.line(
                VpnProbeRule.callTag(id),
                src,
                detail,
                prev,
                media.held,
                peerOnHold && call?.id == id,
                module,
                foreground(),
                CallAudioTrail.last(),
                code,
            ),
        )
        callEndLines += line
        CoreLog.line(line)
    }

    /**
     * Keeps at most the first 8 characters; shorter ids come back whole.
     */
    internal fun short(id: String) = id.take(8)

    /**
     * Only one alias pair is held; any other call id is its own screen key.
     */
    private fun screenId(callId: String): String =
        screenAlias?.takeIf { it.first == callId }?.second ?: callId

    /**
     * This is the reverse of screenId: an unknown key is taken to be the call id itself.
     */
    private fun callIdOf(screenKey: String): String =
        screenAlias?.takeIf { it.second == screenKey }?.first ?: screenKey

    fun screenKeyOf(callId: String): String = screenId(callId)

    internal class PendingCreate(
        val eventId: String,
        val to: String,
        val mt: String,
        val diag: Boolean,
        val screen: Boolean,
        val tappedAt: Long,
    ) {
        /**
         * These mutable counters and the deadline job change while the create is pending; the
         * other fields are fixed.
         */
        var sends = 0
        var hurried = false
        var deadline: Job? = null
    }

    private class PendingFinal(
        var body: JSONObject,
        val queuedAt: Long,
        var eventId: String,
        val replacedEventIds: MutableList<String> = ArrayList(),
    ) {
        /**
         * Computed from body on every read, so replacing body also changes the type; an empty
         * string comes back when "type" is missing.
         */
        val type: String
            get() = body.optString("type")
    }

    /**
     * Being a data class, two instances are equal only when the call id and both camera flags
     * match.
     */
    private data class SentCamera(val callId: String, val on: Boolean, val paused: Boolean)

    /**
     * The via labels are const, so they can be used in when branches and other constant contexts.
     */
    companion object {
        const val VIA_SOCKET = "socket"
        const val VIA_PUSH = "push"

        /**
         * Records the cellular hold change in the audio trail, then refreshes the given instance.
         */
        private fun cellularHoldChanged(call: CoreCall, onCellular: Boolean) {
            CallAudioTrail.note("cellular_hold($onCellular)")
            call.refresh()
        }

        /** Время до expiresAt, но не больше 45 с; без срока или по его истечении — 45 с. */
        fun noticeTimeoutMs(expiresAt: Long?, serverNow: Long): Long {
            // Example: 30_000 ms left gives 30_000, 60_000 ms gives 45_000, and 0 or a negative
            // value gives 45_000.
            if (expiresAt == null) return CallTuning.INVITE_TTL_MS
            return (expiresAt - serverNow).takeIf { it > 0 }?.coerceAtMost(CallTuning.INVITE_TTL_MS) ?: CallTuning.INVITE_TTL_MS
        }

        /** Событие call.end; при сбое добавляется reason=failed. */
        fun endEvent(callId: String, failed: Boolean): JSONObject =
            JSONObject().put("type", "call.end").put("call_id", callId).apply {
                // A normal end sends only type and call_id.
                if (failed) put("reason", "failed")
            }

        // Any other string, or null, maps to no detail.
        fun endDetailOf(d: String?): CallEndDetail? = when (d) {
            "mic_denied" -> CallEndDetail.MIC_DENIED
            "previous_call_ending" -> CallEndDetail.PREVIOUS_CALL_ENDING
            else -> null
        }
    }
}
