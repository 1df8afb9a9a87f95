/*
 * Runs the call side of the chat connection. onHelloOk reads the server's hello config: clock, ICE
 * servers, VPN verdict and video ceiling. It then replays whatever waited for a connection:
 * finals, a pending call.create, push_seen reports and a hold. onPushIncoming filters push notices
 * of incoming calls, reports them as seen and announces the ones still worth showing. Push and
 * socket paths share seenReported, pushSeen and socketSeenJobs, so the one-second socket fallback
 * stays quiet once a push was seen. wipeRecent resets all of this on sign-out.
 */
package galledor.messenger.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import galledor.messenger.ui.CallPort

/**
 * foreground tells whether the app is on screen. wallClock stamps push_seen arrival times, while
 * serverClock gives server-aligned time for every expiry comparison.
 */
class CoreCall(
    private val link: ChatLink,
    private val scope: CoroutineScope,
    private val names: Names,
    private val media: CallMedia,
    private val foreground: () -> Boolean,
    private val wallClock: () -> Long,
    private val serverClock: ServerClock,
    private val recent: RecentCalls,
) : CallPort {

    @Volatile private var pendingCreate: PendingCreate? = null

    /**
     * Reset to null on every hello.ok, so whatever it records does not survive a reconnect.
     */
    private var acceptSent: Pair<String, String>? = null

    private var lateCancel: LateCancel? = null

    /**
     * The ICE list exactly as received in hello.ok, kept next to iceServers. A hello.ok without
     * ice_servers leaves both unchanged.
     */
    private var helloIce: List<JSONObject> = emptyList()

    private var iceServers: List<JSONObject> = emptyList()

    /** Node an outgoing call rides, taken from hello.ok.config.route_vpn_node. */
    private var routeVpnNode: String? = null

    /**
     * Null means no verdict, either because the field was absent or because it failed to parse.
     * Every change is mirrored into media and triggers refresh.
     */
    private var connForeign: Boolean? = null

    /** VPN-потолок видео из hello.ok.config.vpn_video. */
    private var vpnVideo: VpnVideoLimit? = null

    /** Id последнего call.get_state, отправленного после hello.ok. */
    private var getStateEventId: String? = null

    /** Last hold we put on the wire, paired with its call id. */
    private var sentHold: Pair<String, Boolean>? = null

    /**
     * Matched by id to recognise a repeated push and to confirm that a replayed hold still belongs
     * to the current accepted call.
     */
    @Volatile private var call: CallInfo? = null

    /**
     * Emptied on every hello.ok.
     */
    private val stateSyncSeen: HashSet<String> = HashSet()

    /** Таймеры истечения входящих, пришедших push'ем. */
    private val pushExpiry: HashMap<String, Job> = HashMap()

    /**
     * Server-time deadlines of incoming calls announced from push. The expiry timer removes an
     * entry when it fires.
     */
    private val inviteExpiresAt: HashMap<String, Long> = HashMap()

    /** push_seen, которые ждут связи: отправляются после hello.ok. */
    private val pushSeen: LinkedHashMap<String, Long> = LinkedHashMap()

    /** Звонки, о которых серверу уже сказано push_seen. */
    private val seenReported: HashSet<String> = HashSet()

    /**
     * One-second fallback timers keyed by call id. markPushSeen cancels a timer when the push wins
     * the race.
     */
    private val socketSeenJobs: HashMap<String, Job> = HashMap()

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
            media.connForeign = cv.value
            if (verdictChanged) refresh()
        }
        VpnVideoRule.parse(m.optJSONObject("config")).let { cv ->
            cv.error?.let { CoreLog.e("VIDEO", "hello.ok.config: $it — ограничение видео при VPN не применяю") }
            if (cv.limit != vpnVideo) CoreLog.i("VIDEO",
                cv.limit?.let { "hello.ok.config.vpn_video: не больше ${it.maxBps} бит/с и ${it.maxFps} к/с при VPN" }
                    ?: "hello.ok.config.vpn_video нет — видео при VPN без ограничения"
            )
            vpnVideo = cv.limit
            media.vpnVideo = cv.limit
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
        pushExpiry[callId] = scope.launch {
            delay(expiresAt - serverClock.now())
            pushExpiry.remove(callId)
            inviteExpiresAt.remove(callId)
            refresh()
        }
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
        media.vpnVideo = null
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
                delay(1000L)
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

    companion object {
        /**
         * Records the cellular hold change in the audio trail, then refreshes the given instance.
         */
        private fun cellularHoldChanged(call: CoreCall, onCellular: Boolean) {
            CallAudioTrail.note("cellular_hold($onCellular)")
            call.refresh()
        }
    }

}
