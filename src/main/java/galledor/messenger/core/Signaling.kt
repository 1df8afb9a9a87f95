/*
 * Keeps one WebSocket to the signaling server alive for a given token. connect opens the socket
 * and sends a hello frame at once, and the server's hello.ok marks the link ONLINE and sets the
 * user id. Incoming frames pass through handle: a frame first completes any request waiting on the
 * same event_id, and otherwise it is routed by type to handlers registered with on. Any socket
 * loss goes through lost, which either reports a revoked pass via onReplaced or schedules a
 * backoff reconnect. A default-network callback forces an immediate reopen when the network
 * changes, and listener events are ignored unless their socket is still the current ws.
 */
package galledor.messenger.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject
import galledor.messenger.ui.ConnectionState

class Signaling(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val url: String = CoreConfig.signalingUrl,
) : ChatLink {
    /**
     * The current socket. Null means there is no live connection, and the reopen paths treat ws ==
     * null as the condition that allows opening again.
     */
    private var ws: WebSocket? = null

    private val _connection = MutableStateFlow(ConnectionState.OFFLINE)
    override val connection: StateFlow<ConnectionState> = _connection

    private val _userId = MutableStateFlow<String?>(null)
    override val userId: StateFlow<String?> = _userId

    /**
     * Sent as capabilities.calls in each hello, so a change reaches the server only on the next
     * open.
     */
    var callsAvailable = true

    /**
     * Several handlers may share one message type, and dispatch runs all of them in the order they
     * were registered.
     */
    private val handlers = HashMap<String, MutableList<(JSONObject) -> Unit>>()

    /**
     * An empty token means signed out; scheduleReconnect, reconnectSoon and reconnectNow all do
     * nothing while it is empty.
     */
    private var token = ""

    /**
     * Pending request calls keyed by the event_id they sent. An entry leaves the map on its reply,
     * on timeout, on send failure, or all at once through failWaiters.
     */
    private val waiters = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()

    var onHelloOk: ((JSONObject) -> Unit)? = null

    var onNetworkChange: ((String, String) -> Unit)? = null

    var onReplaced: ((RevokeCause) -> Unit)? = null

    override fun on(
        type: String,
        handler: (JSONObject) -> Unit,
    ) {
        handlers.getOrPut(type) { mutableListOf() }.add(handler)
    }

    /**
     * A type with no registered handler is only logged and otherwise dropped.
     */
    private fun dispatch(m: JSONObject) {
        val type = m.optString("type")
        val subs = handlers[type]
        if (subs.isNullOrEmpty()) {
            CoreLog.i("SIG", "событие $type — не обрабатывается в этой версии ядра")
            return
        }
        subs.forEach { it(m) }
    }

    private val main = Handler(Looper.getMainLooper())
    private var reconnectJob: Job? = null
    /**
     * Reconnect attempts since the last hello.ok; this count feeds the backoff exponent.
     */
    private var attempt = 0
    /**
     * Epoch milliseconds until which the link reports MAINTENANCE instead of CONNECTING. A
     * maintenance signal sets it two minutes ahead, and hello.ok clears it to 0.
     */
    private var maintenanceUntil = 0L

    internal var opensForTests = 0
        private set

    /**
     * A call with the same token while a socket exists does nothing. A new token, or no current
     * socket, opens a fresh socket, and watchNetwork registers its callback only once.
     */
    fun connect(token: String) {
        if (ws != null && this.token == token) return
        this.token = token
        ws?.close(CLOSE_NORMAL, null)
        watchNetwork()
        open()
    }

    /**
     * Hello is sent right after the socket is created; OkHttp queues outgoing messages until the
     * handshake completes, so hello is the first frame the server sees.
     */
    private fun open() {
        opensForTests++
        val s = Net.ws.newWebSocket(Request.Builder().url(url).build(), Listener())
        ws = s
        _connection.value =
            if (System.currentTimeMillis() < maintenanceUntil) {
                ConnectionState.MAINTENANCE
            } else {
                ConnectionState.CONNECTING
            }
        CoreLog.i("SIG", "открываю ${CoreConfig.httpBase(url).substringAfter("://")} (звонки: ${if (callsAvailable) "есть" else "нет"})")
        s.send(
            JSONObject()
                .put("type", "hello")
                .put("token", token)
                .put("client", "android")
                .put("app_version", "0.8.28")
                .put("capabilities", JSONObject().put("calls", callsAvailable))
                .put("tz", timeZoneId())
                .toString(),
        )
    }

    /**
     * The log text includes the reason only when it is non-empty. The raw code and reason are what
     * lost uses to decide whether the pass was revoked.
     */
    internal fun closedByServer(
        code: Int,
        reason: String,
    ) = lost(
        "сервер закрыл соединение (код $code${if (reason.isNotEmpty()) ", $reason" else ""})",
        code,
        reason,
    )

    /**
     * Every loss clears the socket and user id and fails all pending requests with offline. A
     * revoked pass then ends in OFFLINE with no reconnect; anything else, including 4001 with
     * another reason, schedules a reconnect.
     */
    private fun lost(
        why: String,
        code: Int,
        reason: String?,
    ) {
        CoreLog.i("SIG", "$why, user=${_userId.value ?: "нет"}")
        ws = null
        _userId.value = null
        failWaiters("offline")
        if (Signaling.closeMeansRevoked(code, reason)) {
            _connection.value = ConnectionState.OFFLINE
            val cause = Signaling.revokeCause(reason)
            val causeName =
                if (cause == RevokeCause.ACCOUNT_DELETED) {
                    "аккаунт удалён"
                } else {
                    "вход на другом устройстве / пропуск не найден"
                }
            CoreLog.i("SIG", "пропуск недействителен — нужен вход заново (причина: $causeName)")
            onReplaced?.invoke(cause)
            return
        }
        if (code == 4001) {
            CoreLog.i("SIG", "закрыто 4001 «${reason ?: "—"}» — это не отзыв пропуска: переподключаюсь, ничего не стираю")
        }
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        if (token.isEmpty()) return
        if (_connection.value != ConnectionState.MAINTENANCE) _connection.value = ConnectionState.CONNECTING
        probeMaintenance()
        // attempt is raised before use, so the first retry waits 2 s, then 4 s and 8 s. From
        // attempt 4 on, the shift stays at 4, giving 16 s, which the cap cuts to 15 s before up to
        // 500 ms of jitter is added.
        attempt++
        // Exponential backoff capped at 15 s, plus up to 500 ms of jitter
        val delayMs = (1000L * (1L shl min(attempt, 4))).coerceAtMost(15000L) + (0..500).random()
        // Cancelling the previous job keeps at most one delayed reopen pending.
        reconnectJob?.cancel()
        reconnectJob =
            scope.launch {
                delay(delayMs)
                // Checked again after the delay, because another path may have opened a socket or
                // signOut may have cleared the token in the meantime.
                if (ws == null && token.isNotEmpty()) open()
            }
    }

    /**
     * Only a 503 response whose X-Maintenance header equals 1 counts as maintenance; an
     * IOException counts as no maintenance.
     */
    private fun probeMaintenance() {
        scope.launch {
            val m =
                withContext(Dispatchers.IO) {
                    try {
                        val req = Request.Builder().url("${CoreConfig.httpBase(url)}/health").build()
                        Net.api.newCall(req).execute().use {
                            it.code == 503 && it.header("X-Maintenance") == "1"
                        }
                    } catch (_: IOException) {
                        false
                    }
                }
            if (m) {
                // Logs only when no window is active yet, so repeated probes during one window log
                // once.
                if (maintenanceUntil < System.currentTimeMillis()) {
                    CoreLog.i("SIG", "сервер: технические работы (Caddy 503 X-Maintenance)")
                }
                maintenanceUntil = System.currentTimeMillis() + 120_000
                // The status changes only while disconnected; a live socket keeps its current
                // state.
                if (ws == null) _connection.value = ConnectionState.MAINTENANCE
            }
        }
    }

    /**
     * A frame whose event_id belongs to a waiting request goes only to that request and skips the
     * type switch. An error reply fails the request with ServerError carrying the server code, or
     * ? when the code is absent.
     */
    internal fun handle(text: String) {
        val m =
            try {
                JSONObject(text)
            } catch (e: JSONException) {
                CoreLog.e("SIG", "не JSON от сервера (${text.length} знаков)")
                return
            }
        val type = m.optString("type")
        val eid = m.optString("event_id")
        if (eid.isNotEmpty()) {
            waiters.remove(eid)?.let {
                if (type == "error") {
                    it.completeExceptionally(
                        ServerError(
                            m.optString("code", "?"),
                            m,
                            m.optString("message"),
                        ),
                    )
                } else {
                    it.complete(m)
                }
                return
            }
        }
        when (type) {
            "server.maintenance" -> {
                maintenanceUntil = System.currentTimeMillis() + 120_000
                _connection.value = ConnectionState.MAINTENANCE
                CoreLog.i("SIG", "сервер: технические работы (перезапуск)")
            }
            "hello.ok" -> {
                maintenanceUntil = 0L
                // An empty user_id leaves userId null, which makes request refuse to send.
                _userId.value = m.optString("user_id").takeIf { it.isNotEmpty() }
                attempt = 0
                _connection.value = ConnectionState.ONLINE
                CoreLog.i("SIG", "подключено как ${_userId.value}")
                onHelloOk?.invoke(m)
            }
            "error" -> {
                val code = m.optString("code", "?")
                CoreLog.i("SIG", "ошибка сервера: $code")
                // replaced disconnects without scheduling a reconnect. The token is kept, so a
                // later connect with the same token reopens because ws is now null.
                if (code == "replaced") {
                    disconnect()
                    CoreLog.i("SIG", "вытеснено входом с другого телефона")
                    onReplaced?.invoke(RevokeCause.OTHER_DEVICE)
                } else {
                    dispatch(m)
                }
            }
            "call.state" -> {
                // For an accepted call, CallRouteHint holds the route and relay node while the
                // handlers run; other call.state frames pass a null route.
                val route = acceptedRoute(m)
                CallRouteHint.during(route, acceptedRelayNode(m)) { dispatch(m) }
            }
            else -> {
                dispatch(m)
            }
        }
    }

    /**
     * Needs both a socket and a user id, so a request made before hello.ok fails at once with
     * offline. The body is copied through its string form before event_id is added, so the
     * caller's object is left unchanged.
     */
    override suspend fun request(
        body: JSONObject,
        timeoutMs: Long,
    ): JSONObject {
        val sock = ws
        if (sock == null || _userId.value == null) {
            throw ServerError("offline", message = T("Нет связи с сервером", "No connection to the server"))
        }
        val eid = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<JSONObject>()
        waiters[eid] = deferred
        val payload = JSONObject(body.toString()).put("event_id", eid)
        if (!sock.send(payload.toString())) {
            waiters.remove(eid)
            throw ServerError("offline")
        }
        // On timeout the waiter is removed, so a late reply falls through to normal type dispatch
        // instead.
        return withTimeoutOrNull(timeoutMs) { deferred.await() }
            ?: run {
                waiters.remove(eid)
                throw ServerError("timeout", message = T("Сервер не ответил", "The server did not respond"))
            }
    }

    /**
     * Returns the event id whether or not the frame went out, and only logs a failure. A
     * caller-supplied eventId is reused, so a resend carries the same id.
     */
    override fun sendEvent(
        body: JSONObject,
        eventId: String?,
    ): String {
        val eid = eventId ?: UUID.randomUUID().toString()
        val sock = ws
        val sent =
            sock != null &&
                sock.send(
                    JSONObject(body.toString()).put("event_id", eid).toString(),
                )
        if (!sent) CoreLog.i("SIG", "не отправлено (нет соединения): ${body.optString("type")}")
        return eid
    }

    /**
     * Takes a snapshot and clears the map before completing, so waiters added afterwards are not
     * failed by this call.
     */
    private fun failWaiters(code: String) {
        val pending = waiters.values.toList()
        waiters.clear()
        pending.forEach {
            it.completeExceptionally(ServerError(code, message = T("Нет связи с сервером", "No connection to the server")))
        }
    }

    /**
     * Keeps the token and network callback, unlike signOut, so a network change can still trigger
     * reconnectNow.
     */
    fun disconnect() {
        reconnectJob?.cancel()
        failWaiters("offline")
        ws?.close(CLOSE_NORMAL, null)
        ws = null
        _userId.value = null
        _connection.value = ConnectionState.OFFLINE
    }

    fun signOut() {
        disconnect()
        token = ""
        netCallback?.let { ctx.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        netCallback = null
        CoreLog.i("SIG", "вышли: пропуск в памяти очищен")
    }

    /**
     * Posted to the main thread. It is skipped when signed out, already connected, or deliberately
     * OFFLINE. Unlike scheduleReconnect, it opens without delay and does not reset attempt.
     */
    override fun reconnectSoon(why: String) {
        main.post {
            if (token.isEmpty() || ws != null) return@post
            if (_connection.value == ConnectionState.OFFLINE) return@post
            CoreLog.i("SIG", "переподключаюсь сразу, без паузы: $why")
            reconnectJob?.cancel()
            open()
        }
    }

    /**
     * Drops the socket with cancel rather than a close handshake. Because ws is nulled first, that
     * socket's later listener events are ignored.
     */
    fun reconnectNow(why: String) {
        if (token.isEmpty()) return
        CoreLog.i("SIG", "переподключаюсь: $why")
        attempt = 0
        reconnectJob?.cancel()
        ws?.cancel()
        ws = null
        _userId.value = null
        failWaiters("offline")
        open()
    }

    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * current tracks the network that was reported available and not yet lost, while lastSeen
     * keeps the last available one even after a loss. NetWatch.onAvailable compares both with the
     * new network and with whether a socket exists to choose CHANGED, APPEARED or NONE.
     */
    private fun watchNetwork() {
        if (netCallback != null) return
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        var current: Network? = null
        var lastSeen: Network? = null
        var lastName = "?"
        netCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    scope.launch {
                        // The earlier values are captured before being overwritten, so the
                        // comparison and the log describe the state before this network.
                        val previousCurrent = current
                        val previousLastSeen = lastSeen
                        current = network
                        lastSeen = network
                        val name = NetName.of(cm.getNetworkCapabilities(network))
                        val previousName = lastName
                        lastName = name
                        when (
                            NetWatch.onAvailable(
                                previousLastSeen,
                                previousCurrent,
                                network,
                                ws != null,
                            )
                        ) {
                            NetWatch.Event.CHANGED -> {
                                CoreLog.i("NET", "смена сети $previousName → $name")
                                reconnectNow("сеть сменилась")
                                onNetworkChange?.invoke(previousName, name)
                            }

                            NetWatch.Event.APPEARED -> {
                                if (token.isNotEmpty()) reconnectNow("сеть появилась")
                            }

                            NetWatch.Event.NONE -> {}
                        }
                    }
                }

                override fun onLost(network: Network) {
                    scope.launch {
                        // Only the loss of the current network clears it; lastSeen is kept.
                        if (current == network) {
                            current = null
                            CoreLog.i("NET", "сеть пропала")
                        }
                    }
                }
            }
        cm.registerDefaultNetworkCallback(netCallback!!)
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(
            webSocket: WebSocket,
            text: String,
        ) {
            // Handling is moved onto scope, and frames from any socket other than the current one
            // are dropped.
            scope.launch { if (webSocket == ws) handle(text) }
        }

        override fun onClosing(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) {
            // Answers the server's close frame with a normal close, then treats the close as a
            // loss.
            webSocket.close(CLOSE_NORMAL, null)
            scope.launch { if (webSocket == ws) closedByServer(code, reason) }
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: okhttp3.Response?,
        ) {
            // With no HTTP response the code passed to lost is 0, which never counts as
            // revocation.
            scope.launch {
                if (webSocket == ws) {
                    lost(
                        "соединение потеряно: ${t.javaClass.simpleName} ${t.message.orEmpty()}" +
                            (response?.let { " (HTTP ${it.code})" }.orEmpty()),
                        response?.code ?: 0,
                        null,
                    )
                }
            }
        }
    }

    companion object {
        private const val CLOSE_NORMAL = 1000

        // Only a 4001 close with one of these reasons means the pass is no longer valid
        fun closeMeansRevoked(
            code: Int,
            reason: String?,
        ): Boolean = code == 4001 && (reason == "unauthorized" || reason == "account deleted")

        /**
         * Any reason other than account deleted, including null, maps to OTHER_DEVICE.
         */
        fun revokeCause(reason: String?): RevokeCause = if (reason == "account deleted") RevokeCause.ACCOUNT_DELETED else RevokeCause.OTHER_DEVICE

        fun timeZoneId(): String = TimeZone.getDefault().id

        /**
         * Returns null unless the frame is an accepted call.state with a non-empty route.
         */
        fun acceptedRoute(m: JSONObject): String? {
            if (m.optString("type") != "call.state" || m.optString("state") != "accepted") return null
            return m.optString("route").takeIf { it.isNotEmpty() }
        }

        fun acceptedRelayNode(m: JSONObject): String? = RoutePlan.relayNode(acceptedRoute(m), m.optString("relay_node"))
    }
}
