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
package galledor.messenger.core

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import kotlinx.coroutines.Job
import org.json.JSONObject
import galledor.messenger.ui.CallPort

class CoreCall(
    val link: ChatLink,
    private val names: Names,
    private val media: CallMedia,
    private val sounds: CallSounds?,
    /** Системная интеграция звонков; null — без неё. */
    val system: CallSystem?,
    /** Источник времени, мс. */
    private val clock: () -> Long,
) : CallPort {
    /**
     * Replaced only after onState's filters pass, so it always holds the newest accepted state for
     * one call id.
     */
    var call: CallInfo? = null

    /**
     * Call id whose outgoing video media dialVideo has started; together with mediaFor it stops
     * media being started twice.
     */
    private var dialedFor: String? = null
    private var mediaFor: String? = null
    /** Собственный relay-узел, назначенный вызову: call_id → node. */
    private var ownRelayFor: Pair<String, String?>? = null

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
    /**
     * Call id the user accepted before its invited state arrived; onState accepts once that
     * invited comes and cancels pendingAcceptJob.
     */
    var pendingAccept: String? = null
    var pendingAcceptJob: Job? = null
    internal var pendingCreate: PendingCreate? = null
    /**
     * Call id the user rejected before its invited state arrived; pendingRejectSrc is passed to
     * bySrc when the reject is finally sent.
     */
    private var pendingReject: String? = null
    private var pendingRejectSrc: CallEndSource? = null
    var reconciling = false
    /**
     * Pairs the server call id with the call.create event id when that create was marked screen.
     */
    private var screenAlias: Pair<String, String>? = null
    /**
     * Replaced only when the server sends a non-empty ice_servers array, so an empty array keeps
     * the earlier list.
     */
    private var iceServers: List<JSONObject> = emptyList()
    /**
     * Ids seen as invited during this run; an accepted state for an id not in this set counts as
     * left over from an earlier run.
     */
    private val seenInvited = HashSet<String>()
    /** call_id, пришедшие в call.state; очищается перед сверкой call.get_state. */
    private val stateSyncSeen = HashSet<String>()
    /** Недавние вызовы и их исход (завершён / принят). */
    val recent = RecentCalls()
    /** Сроки приглашений (expires_at из call.state) по call_id. */
    private val inviteExpiresAt = HashMap<String, Long>()
    /** Вызов, помеченный как служебный (diag). */
    private var diagCallId: String? = null
    /** Вызов, для которого флаг diag уже проигнорирован — в лог один раз. */
    private var diagIgnoredFor: String? = null
    /** Разрешён ли служебный режим; иначе флаг diag от сервера игнорируется. */
    private var diagAllowed = false

    /** Отложенные отбои по call_id; снимаются, когда сервер присылает ended. */
    private val pendingFinals = LinkedHashMap<String, PendingFinal>()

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
        m.optJSONArray("ice_servers")?.takeIf { it.length() > 0 }?.let { iceServers = it.list() }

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
                CoreLog.i("CALL", "call.create ${short_(it.eventId)}: сервер ответил — вызов ${short_(ci.id)} " +
                    "(${clock() - it.tappedAt} мс от нажатия)")
            }
        }
        // Сервер сам закрыл вызов — отложенный отбой больше не нужен.
        if (ci.state == "ended" && pendingFinals.remove(ci.id) != null) {
            CoreLog.i("CALL", "отбой для ${short_(ci.id)}: сервер закрыл вызов — снят из очереди")
        }

        // Тот же вызов с версией не новее текущей — устаревшее событие.
        val cur = call
        // Example: current call v5, incoming same id at v5 or v4 gives superseded; v6 is
        // processed.
        val superseded = cur != null && cur.id == ci.id && ci.version <= cur.version

        // Поздний accepted уже завершённого здесь вызова не принимаем.
        if (ci.state == "accepted" && ci.id != pendingReject && endedHere(ci.id, cur)
            && (!superseded || ci.id in pendingFinals)) {
            CoreLog.e("CALL", "вызов ${short_(ci.id)} уже завершён здесь — «accepted» v${ci.version} не принимаю")
            lateAccepted(ci.id)
            return
        }
        if (superseded) return

        // Завершился другой вызов — текущий не трогаем.
        if (cur != null && cur.id != ci.id && cur.state != "ended"
            && ci.state == "ended") {
            if (heldInvite?.optString("call_id") == ci.id) heldInvite = null
            CoreLog.i("CALL", "другой вызов ${short_(ci.id)} завершён (${ci.reason}) — текущий не трогаю")
            return
        }

        if (ci.state != "ended" && ci.id != pendingReject && endedHere(ci.id, cur)) {
            CoreLog.e("CALL", "вызов ${short_(ci.id)} уже завершён здесь — «${ci.state}» v${ci.version} не принимаю")
            return
        }
        // A repeated ended is dropped, so the end sound and end reason are not applied a second
        // time.
        if (ci.state == "ended"
            && (recent.kind(ci.id) == RecentCalls.Kind.ENDED
                || (cur?.id == ci.id && cur.state == "ended"))) {
            CoreLog.i("CALL", "вызов ${short_(ci.id)}: повторный ended (${ci.reason}) — уже завершён здесь," +
                " без звука и без новой причины")
            return
        }
        // An answered call's id can still receive an invited from the server; accepting it would
        // ring again.
        if (ci.state == "invited" && cur?.id != ci.id && recent.kind(ci.id) == RecentCalls.Kind.ANSWERED) {
            CoreLog.e("CALL", "вызов ${short_(ci.id)} недавно принят здесь — invited v${ci.version} не принимаю")
            return
        }
        // Входящий во время разговора: держим приглашение и сверяемся с сервером.
        if (cur != null && cur.id != ci.id && cur.state == "accepted" && ci.state == "invited") {
            heldInvite = m
            // Only one reconciliation runs at a time; stateSyncSeen is cleared so the answer can
            // be compared only against states that arrive after it.
            if (getStateEventId == null && !reconciling) {
                CoreLog.e("CALL", "вызов ${short_(ci.id)} пришёл во время разговора ${short_(cur.id)} — " +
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
            else CoreLog.e("CALL", "вызов ${short_(ci.id)}: в call.state нет expires_at (signaling v0.8" +
                " — обязательно) — срок уведомления запасной")
        }
        // An accepted state without a prior invited in this run is ended on the server and in the
        // UI instead of being joined.
        if (ci.state == "accepted" && ci.id !in seenInvited) {
            CoreLog.i("CALL", "вызов ${short_(ci.id)} из прошлого запуска — завершаю")
            act("call.end", ci.id)
            clearUi(ci.id, "completed")
            return
        }
        CoreLog.i("CALL", "вызов ${short_(ci.id)}: ${ci.state}${ci.reason?.let { " ($it)" } ?: ""} v${ci.version}")
        // Собственный relay-узел: запоминаем для invited или уже известного вызова;
        // иначе снимаем, если accepted не подтвердил тот же relay_node.
        val known = ownRelayFor?.takeIf { it.first == ci.id }?.second
        // A new node is taken only from invited, or from later states once a node is already known
        // for the call.
        val node = RoutePlan.ownRelayNode(m)?.takeIf { ci.state == "invited" || known != null }
        if (node != null) {
            if (known != node) CoreLog.i(
                "ROUTE",
                "own call=${short_(ci.id)} node=$node (${ci.state})",
            )
            ownRelayFor = ci.id to node
        } else {
            val own = ci.state == "accepted" && m.optString("route") == "relay_first"
                && m.optString("relay_node") == known
            if (known == null || (ci.state == "accepted" && !own)) {
                if (known != null) CoreLog.i("ROUTE", "own call=${short_(ci.id)} снят: accepted без relay_own " +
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
            pendingReject = null; CoreLog.i("CALL", "вызов ${short_(ci.id)}: отклоняю (нажато до подключения)")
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
            CoreLog.i("CALL", "вызов ${short_(ci.id)}: принимаю (нажато до подключения)")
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
                diagLog("вызов ${short_(ci.id)}: diag: true от сервера — сборка для магазина, служебного режима нет, игнорирую")
            }
            return
        }
        diagCallId = ci.id
        diagLog("вызов ${short_(ci.id)}: служебный (diag, «Позвонить разработчику») — пометка в call.state")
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
            media.setRouteBySystem(system?.takeIf { it.manages(ci.id) }?.let { s -> { s.setSpeaker(ci.id, it) } })
            media.dialVideo(ci.id)
        }
        sounds?.ringback()
    }
}
