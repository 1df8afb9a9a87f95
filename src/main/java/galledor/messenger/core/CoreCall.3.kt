/*
 * Follows one call through the server's event stream and exposes its state to the UI as CallPort
 * snapshots. Incoming events go to the CallMedia layer only after a check on call id, and usually
 * on the "accepted" state; our own SDP and ICE go back out as call.sdp and call.ice events through
 * ChatLink. Server acks and errors are matched by event id against our open requests: queued
 * hang-ups, our accept, a pending create, and a state request whose ack launches a reconcile
 * coroutine on scope. Handlers that change peer state call refresh afterwards.
 */
package galledor.messenger.core

import android.os.SystemClock
import java.io.File
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.CallSnapshot

/**
 * Timings and clocks are constructor parameters with defaults. clock and wallClock default to
 * System.currentTimeMillis, and elapsed defaults to SystemClock.elapsedRealtime. The default
 * serverClock is built on wallClock, so passing a different wallClock also changes the default
 * serverClock.
 */
class CoreCall(
    private val link: ChatLink,
    private val scope: CoroutineScope,
    private val names: Names,
    private val media: CallMedia,
    private val sounds: CallSounds? = null,
    private val history: CoreCallHistory? = null,
    private val isForeground: () -> Boolean = { true },
    private val clock: () -> Long = System::currentTimeMillis,
    private val inviteTimeoutMs: Long = 30000L,
    private val developer: CallUi? = null,
    private val isIdle: () -> Boolean = { true },
    private val callLog: CallSystem? = null,
    private val iceTimeoutMs: Long = 5000L,
    private val recoveryMs: Long = 1000L,
    private val elapsed: () -> Long = { SystemClock.elapsedRealtime() },
    private val vpnStore: File? = null,
    private val wallClock: () -> Long = System::currentTimeMillis,
    private val serverClock: ServerClock = ServerClock(now = wallClock),
    private val reconcileAckMs: Long = 3000L,
    private val reconcileWindowMs: Long = 8000L,
    private val reconcileGraceMs: Long = 3000L,
    private val vpnVideoMs: Long = 3000L,
    private val hiddenRingingStartMs: Long = 20000L,
) : CallPort {
    private val _current: MutableStateFlow<CallSnapshot>
    override val available: Boolean
    override val current: CallSnapshot get() = _current.value
    override val updates: Flow<CallSnapshot>

    var onCallBoundary: (() -> Unit)? = null

    /** Текущий вызов. */
    private var call: CallInfo? = null

    /** id нашего запроса состояния — его подтверждение запускает сверку. */
    private var getStateEventId: String? = null

    /** Идёт сверка состояния вызова с сервером. */
    private var reconciling = false

    internal var lastTapToScreenMs: Long? = null
    var connForeign: Boolean? = null
        private set
    // Keyed by call id in insertion order. An ack or error whose event id pendingFinalMatch
    // resolves to an entry either removes that entry or rejects it for that call.
    private val pendingFinals = LinkedHashMap<String, PendingFinal>()

    var diagAllowed = false
    var developerUserId: () -> String

    /** Строки диагностики вызова. */
    internal val diagLines = mutableListOf<String>()
    // Every line is kept in diagLines, which is never trimmed here, and is also written to the log
    // under the tag CALL.
    private fun diagLog(line: String) {
        diagLines.add(line)
        CoreLog.i("CALL", line)
    }

    internal val vpnHintLines: List<String>
    internal val vpnVideoHintLines: List<String>
    internal val vpnVideoHintOffLines: List<String>
    internal val audioRouteLines: List<String>

    private var peerOnHold = false

    /** Наш ответ на вызов: id вызова и id события. */
    private var acceptSent: Pair<String, String>? = null

    /** ICE-серверы звонка. */
    private var iceServers: List<JSONObject>? = null
    private var helloIce: List<JSONObject>? = null
    var vpnVideo: VpnVideoLimit? = null
        private set

    /** Наш `call.create`, ждущий ответа сервера. */
    private var pendingCreate: PendingCreate? = null

    var routeVpnNode: String? = null
        private set
    /** Камера собеседника приостановлена системой. */
    private var peerCameraPaused = false

    /** Собеседник включил камеру. */
    private var peerCameraOn = false

    /** Вызывается с кодом ошибки, если сервер не создал вызов. */
    var onCreateFailed: ((String) -> Unit)? = null

    val callNow: CallInfo? get() = call
    val callIceServers: List<JSONObject>? get() = iceServers
    val helloIceServers: List<JSONObject>? get() = helloIce

    // True only for the states "invited" and "accepted". A null call, or a state such as "ended",
    // gives false.
    val callActive: Boolean
        get() {
            val c = call
            return c != null && (c.state == "invited" || c.state == "accepted")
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
        // A repeated event with the same value returns here, so media.setPeerHeld and refresh run
        // only on a real change.
        if (held == peerOnHold) return
        peerOnHold = held
        media.setPeerHeld(held)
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
            scope.launch { reconcile() }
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
            source = if (firstPairing) CallEndSource.LINK else CallEndSource.MEDIA)
    }

}
