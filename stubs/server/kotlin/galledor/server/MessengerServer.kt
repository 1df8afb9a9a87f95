/*
 * A plain stand-in for the messenger's own server, written from what this project's client sends and
 * expects (shared/analysis/protocol.md). One port on 127.0.0.1 serves HTTP and the WebSocket /ws, and
 * a STUN binding responder listens on UDP at the same port number. Everything lives in memory.
 * A sign-in code is "delivered" by a log line `code <phone> <code>`; a push that FCM would carry is
 * logged as `push <user_id> <json>`.
 *
 * Run: MessengerServer.main with `--port N` (0 or none picks a free port), `--updates DIR` (a folder of
 * `galledor-<versionCode>-<versionName>.apk` files, see Http.kt), `--min-version V` (older apps must update),
 * `--invite CODE` (repeatable: turns the invite gate on), `--support PHONE` (the support and developer account) and
 * `--demo PHONE` (repeatable: a demo account for store review, `demo_account` in its hello.ok config).
 * In-process: start(port) / stop().
 *
 * WebSocket frames go through one lock; dispatch is a when(type) that hands each frame to its part
 * (Accounts, Calls, Chats). A request frame gets exactly one reply carrying its event_id.
 */
package galledor.server

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MessengerServer(
    /** Folder with the APK files that the update manifest names; null: no update offered. */
    val updates: File? = null,
    /** How long a call rings before it ends as no_answer. */
    val ringMs: Long = 30_000,
    /** How long a sign-in code stays valid. */
    val codeTtlSec: Int = 300,
    /** How long the client waits before it may ask for a new sign-in code. */
    val resendAfterSec: Int = 60,
    /** Invite codes for /auth/invite; empty: the invite gate is off. */
    val inviteCodes: Set<String> = emptySet(),
    /** How long a message waits in the recipient's inbox before it expires (30 days). */
    val expireMs: Long = 30L * 24 * 3600 * 1000,
    /** The phone of the support account (support.get); null: no support chat. */
    val supportPhone: String? = null,
    /** An assistant answers in the support chat, so senders give consent first. */
    val supportAssistant: Boolean = false,
    /** The lowest app version the server serves (`min_version` of hello.ok's config): older ones must update; null: none. */
    @Volatile var minVersion: String? = null,
    /** Phones whose accounts are demos for store review (`demo_account` of hello.ok's config). */
    val demoPhones: Set<String> = emptySet(),
    val log: (String) -> Unit = { println(it) },
) {
    /** Every state change runs under this lock: WebSocket frames, HTTP calls, timers. */
    val lock = Any()
    val accounts = Accounts(this)
    val calls = Calls(this)
    val chats = Chats(this)
    val http = Http(this)
    private var jetty: Server? = null
    private var stun: StunResponder? = null
    lateinit var timers: ScheduledExecutorService
        private set
    var port = 0
        private set
    val origin get() = "http://127.0.0.1:$port"

    /**
     * Maintenance, as while the server restarts: turning it on sends each socket `server.maintenance` and
     * closes it (1012); while on, /health answers 503 with `X-Maintenance: 1` and the WebSocket is refused.
     */
    @Volatile var maintenance = false
        set(on) = synchronized(lock) {
            field = on
            if (on) for (u in onlineUsers()) dropConn(u, 1012, "maintenance", JSONObject().put("type", "server.maintenance"))
        }

    /** The current socket of each signed-in user (a newer hello replaces the older socket). */
    private val online = HashMap<String, Conn>()

    fun start(port: Int = 0): Int {
        timers = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "server-timers").apply { isDaemon = true } }
        val s = Server()
        val connector = ServerConnector(s).apply { host = "127.0.0.1"; this.port = port }
        s.addConnector(connector)
        s.handler = WebSocketUpgradeHandler.from(s) { container ->
            container.idleTimeout = Duration.ofMinutes(10)
            container.maxTextMessageSize = 4L shl 20
            container.addMapping("/ws") { _, resp, cb ->
                if (maintenance) { resp.status = 503; cb.succeeded(); null } else Conn()
            }
        }.apply { handler = http }
        s.start()
        jetty = s
        this.port = connector.localPort
        stun = StunResponder(this.port).also { it.start() }
        log("listening $origin (ws $origin/ws, stun udp 127.0.0.1:${this.port})")
        return this.port
    }

    fun stop() {
        stun?.stop()
        jetty?.stop()
        timers.shutdownNow()
        jetty = null
        stun = null
    }

    /** Runs [block] under the lock after [ms]; a failure is logged. */
    fun later(ms: Long, block: () -> Unit) {
        timers.schedule({
            try { synchronized(lock) { block() } } catch (e: Exception) { log("timer failed: $e") }
        }, ms, TimeUnit.MILLISECONDS)
    }

    fun conn(user: String): Conn? = online[user]
    fun onlineUsers(): Set<String> = online.keys.toSet()

    /** Sends to the user's current socket, if any. */
    fun send(user: String, m: JSONObject) { online[user]?.send(m) }

    /**
     * The ICE list of hello.ok: the STUN responder, also named as the TURN host the VPN probe targets.
     * WebRTC refuses a TURN URL without credentials, so the entry carries a pair.
     */
    fun iceServers(): JSONArray = JSONArray().put(
        JSONObject()
            .put("urls", JSONArray().put("stun:127.0.0.1:$port").put("turn:127.0.0.1:$port"))
            .put("username", "galledor").put("credential", "galledor")
            .put("node", "LT"),
    )

    /** Drops the user's socket from the registry and closes it with [code]/[reason], or only detaches it. */
    fun dropConn(user: String, code: Int?, reason: String?, before: JSONObject? = null) {
        val c = online.remove(user) ?: return
        c.user = null
        before?.let { c.send(it) }
        if (code != null) c.close(code, reason)
    }

    /** One WebSocket connection. Until its hello is accepted, [user] is null. */
    inner class Conn : Session.Listener.AbstractAutoDemanding() {
        var user: String? = null
        /** capabilities.calls of this socket's hello. */
        var callsAvailable = true

        fun send(m: JSONObject) {
            if (isOpen) session.sendText(m.toString(), Callback.NOOP)
        }

        fun close(code: Int, reason: String?) {
            if (isOpen) session.close(code, reason, Callback.NOOP)
        }

        fun reply(req: JSONObject, m: JSONObject) {
            req.optString("event_id").takeIf { it.isNotEmpty() }?.let { m.put("event_id", it) }
            send(m)
        }

        fun error(req: JSONObject, code: String, message: String = code) =
            reply(req, JSONObject().put("type", "error").put("code", code).put("message", message))

        fun ack(req: JSONObject) = reply(req, JSONObject().put("type", "ack"))

        override fun onWebSocketText(text: String) {
            val m = try { JSONObject(text) } catch (e: JSONException) {
                log("ws: not JSON (${text.length} chars)"); return
            }
            synchronized(lock) {
                try { handle(m) } catch (e: Exception) {
                    log("ws: ${m.optString("type")} failed: $e")
                    error(m, "server_error", e.toString())
                }
            }
        }

        override fun onWebSocketClose(code: Int, reason: String?, callback: Callback) {
            synchronized(lock) {
                user?.let { u ->
                    if (online[u] === this) online.remove(u)
                    log("ws closed $u ($code)")
                }
            }
            callback.succeed()
        }

        private fun handle(m: JSONObject) {
            val type = m.optString("type")
            if (type == "hello") return hello(m)
            val me = user ?: return error(m, "unauthorized", "hello first")
            when (type) {
                "profile.get" -> accounts.profileGet(this, me, m)
                "profile.set" -> accounts.profileSet(this, me, m)
                "account.delete" -> accounts.delete(this, me, m)
                "contacts.match" -> accounts.contactsMatch(this, me, m)
                "push.register" -> accounts.pushRegister(this, me, m)
                "call.create" -> calls.create(this, me, m)
                "call.accept" -> calls.accept(this, me, m)
                "call.reject", "call.cancel", "call.end" -> calls.final(this, me, m)
                "call.get_state" -> calls.getState(this, me, m)
                "call.push_seen" -> calls.pushSeen(me, m)
                "call.sdp", "call.ice", "call.video", "call.hold", "call.camera" -> calls.relay(this, me, m)
                "msg.send" -> chats.send(this, me, m)
                "msg.edit" -> chats.edit(this, me, m)
                "msg.delete" -> chats.delete(me, m)
                "msg.react", "msg.read" -> chats.relay(me, m)
                "msg.pin" -> chats.pin(this, me, m)
                "typing" -> chats.typing(me, m)
                "chat.delete", "chat.wipe" -> chats.deleteChats(this, me, m)
                "block.set" -> chats.block(this, me, m)
                "block.list" -> chats.blockList(this, me, m)
                "support.get" -> chats.supportGet(this, me, m)
                "support.consent" -> chats.supportConsent(this, me, m)
                "report" -> chats.report(this, me, m)
                else -> error(m, "unknown_type", "unknown type $type")
            }
        }

        private fun hello(m: JSONObject) {
            val u = accounts.userByToken(m.optString("token"))
            if (u == null) {
                log("ws hello: token not valid — 4001")
                close(4001, "unauthorized")
                return
            }
            callsAvailable = m.optJSONObject("capabilities")?.optBoolean("calls", true) ?: true
            online.put(u, this)?.takeIf { it !== this }?.let { old -> old.user = null; old.close(1000, "newer socket") }
            user = u
            log("ws hello $u (calls: $callsAvailable)")
            send(
                JSONObject().put("type", "hello.ok").put("user_id", u)
                    .put("server_time", iso(Instant.now()))
                    .put("ice_servers", iceServers())
                    .put("config", http.updateConfig().put("demo_account", accounts.user(u)?.phone in demoPhones)),
            )
            chats.online(u)
        }
    }

    companion object {
        fun iso(t: Instant): String = t.truncatedTo(ChronoUnit.MILLIS).toString()

        @JvmStatic
        fun main(args: Array<String>) {
            var port = 0
            var updates: File? = null
            val invites = HashSet<String>()
            var support: String? = null
            var minVersion: String? = null
            val demos = HashSet<String>()
            var i = 0
            while (i < args.size) {
                when (args[i]) {
                    "--port" -> port = args[++i].toInt()
                    "--updates" -> updates = File(args[++i])
                    "--invite" -> invites.add(args[++i])
                    "--support" -> support = args[++i]
                    "--min-version" -> minVersion = args[++i]
                    "--demo" -> demos.add(args[++i])
                    else -> error("unknown argument ${args[i]} (use --port N, --updates DIR, --min-version V, --invite CODE, --support PHONE, --demo PHONE)")
                }
                i++
            }
            MessengerServer(updates = updates, inviteCodes = invites, supportPhone = support, minVersion = minVersion, demoPhones = demos).start(port)
            Thread.currentThread().join()
        }
    }
}
