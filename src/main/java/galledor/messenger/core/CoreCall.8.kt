/*
 * Sets up outgoing calls and keeps the local call state for the UI port. place refuses a second
 * call while one is active or a create is pending, and refuses when the microphone or the system
 * blocks it; otherwise it stores a PendingCreate, arms a deadline job and hands off to sendCreate.
 * sendCreate sends call.create over the link, or asks the link to reconnect once while signed out.
 * If no call is created within createQueueMs, expireCreate fails the call, may remember a late
 * cancel and writes history. Every step checks the pending create by identity, so stale jobs and
 * sends do nothing, and sessionEnded clears all of this state.
 */
package galledor.messenger.core

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.PeerRef

/**
 * clock supplies the millisecond timestamps used for tap-to-screen latency and late-cancel times,
 * and createQueueMs bounds how long a create may wait from the tap.
 */
class CoreCall(
    internal val link: ChatLink, private val scope: CoroutineScope, private val history: CoreCallHistory?, internal val system: CallSystem?,
    private val clock: () -> Long,
    private val micGranted: () -> Boolean,
    private val createQueueMs: Long,
) : CallPort {

    /** Текущий звонок, если есть. */
    var call: CallInfo? = null
        private set
    /**
     * Holds the callee and media string ("audio" or "video") of the latest call that got past the
     * checks in place.
     */
    private var createFor: Pair<String, String>? = null
    private var heldInvite: JSONObject? = null
    private var lastTapToScreenMs: Long? = null
    /**
     * Set only when a create expired after being sent at least once; a new place and sessionEnded
     * both clear it.
     */
    private var lateCancel: LateCancel? = null
    private var onCreateFailed: ((String) -> Unit)? = null
    internal var pendingAccept: String? = null
    internal var pendingAcceptJob: Job? = null
    internal var pendingCreate: PendingCreate? = null
    private var pendingReject: String? = null
    private var screenAlias: Pair<String, String>? = null
    internal var shownIncoming: String? = null
    /**
     * One of the sources knownCall consults, together with the current call, recent calls and the
     * screen alias.
     */
    private val seenInvited = HashSet<String>()
    internal val recent = RecentCalls()
    private var diagAllowed = false
    private var developerUserId: () -> String? = { null }
    private val pushSeen = LinkedHashMap<String, Long>()
    /**
     * Keyed by call id; sessionEnded dismisses these keys together with shownIncoming.
     */
    internal val systemIncoming = HashMap<String, Pair<PeerRef, Boolean>>()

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
        endLocally("failed", "сессии больше нет (вход на другом телефоне)", source = CallEndSource.SIGNOUT)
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
            call = CallInfo(failedId, state = "ended", end_reason = "failed", last_seq = 1,
                caller_id = selfId, callee_id = toUserId,
                media_type = if (media == MediaType.VIDEO) "video" else "audio",
                started_at = at)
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

    private class LateCancel(val to: String, val at: Long)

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
            history.add(CallInfo(p.eventId, state = "ended", end_reason = "failed", last_seq = 1,
                caller_id = selfId, callee_id = p.to, media_type = p.mt,
                started_at = System.currentTimeMillis()), true, null,
                System.currentTimeMillis(), peerRef(p.to))
            return
        }
        CoreLog.e("CALL", "call.create ${short(p.eventId)}: «не удалось» не записано в историю — неизвестно, кто вошёл")
    }

}
