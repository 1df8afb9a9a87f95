/*
 * Drives a MessengerServer started in-process over its real HTTP and WebSocket interface, the way the
 * app does: HTTP through the client's AuthApi, the WebSocket with OkHttp.
 */
package galledor.server

import galledor.messenger.core.AuthApi
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull

class ServerKit(
    ringMs: Long = 30_000, codeTtlSec: Int = 300, supportPhone: String? = null,
    inviteCodes: Set<String> = emptySet(), resendAfterSec: Int = 60, updates: File? = null,
    supportAssistant: Boolean = false, demoPhones: Set<String> = emptySet(),
) {
    val logLines = LinkedBlockingQueue<String>()
    val server = MessengerServer(
        ringMs = ringMs, codeTtlSec = codeTtlSec, resendAfterSec = resendAfterSec, inviteCodes = inviteCodes,
        supportPhone = supportPhone, updates = updates, supportAssistant = supportAssistant, demoPhones = demoPhones, log = { logLines.add(it) },
    )
    val port = server.start()
    val base = "http://127.0.0.1:$port"
    /** Pings as the app does (every 15 s there), so a socket whose pings go unanswered fails the test. */
    val http = OkHttpClient.Builder().pingInterval(100, TimeUnit.MILLISECONDS).build()

    fun stop() = server.stop()

    val api = AuthApi("http://127.0.0.1:$port")

    /** A POST with [body], or a GET with [query]; a status outside 2xx throws the client's ServerError. */
    fun call(path: String, body: JSONObject? = null, query: Map<String, String> = emptyMap()): JSONObject =
        runBlocking { api.call(if (body != null) "POST" else "GET", path, body, query) }

    /** The code that the server "delivered" to [phone] through its log. */
    fun codeFor(phone: String): String {
        while (true) {
            val line = logLines.poll(5, TimeUnit.SECONDS) ?: error("no code for $phone in the log")
            val parts = line.split(" ")
            if (parts.size == 3 && parts[0] == "code" && parts[1] == phone) return parts[2]
        }
    }

    fun start(phone: String): String =
        call("auth/start", JSONObject().put("phone", phone).put("channel", "telegram")).getString("auth_id")

    /** Signs [phone] in and returns (user_id, token). */
    fun signIn(phone: String): Pair<String, String> {
        val id = start(phone)
        val j = call("auth/confirm", JSONObject().put("auth_id", id).put("code", codeFor(phone)))
        return j.getString("user_id") to j.getString("token")
    }

    /** A WebSocket client: frames and the close code arrive in [frames]. */
    inner class Ws(token: String, hello: Boolean = true) {
        val frames = LinkedBlockingQueue<JSONObject>()
        val ws: WebSocket = http.newWebSocket(Request.Builder().url("ws://127.0.0.1:$port/ws").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                frames.add(JSONObject().put("type", "closed").put("code", code).put("reason", reason))
                webSocket.close(1000, null)
            }
        })
        var userId: String? = null

        init {
            ws.send(JSONObject().put("type", "hello").put("token", token).put("capabilities", JSONObject().put("calls", true)).toString())
            if (hello) userId = next("hello.ok").getString("user_id")
        }

        fun send(m: JSONObject, eventId: String = java.util.UUID.randomUUID().toString()): String {
            ws.send(JSONObject(m.toString()).put("event_id", eventId).toString())
            return eventId
        }

        /** The next frame; it must be of [type]. */
        fun next(type: String): JSONObject {
            val m = frames.poll(5, TimeUnit.SECONDS)
            assertNotNull("no $type frame", m)
            assertEquals(m.toString(), type, m!!.optString("type"))
            return m
        }

        fun none() = assertEquals(null, frames.poll(300, TimeUnit.MILLISECONDS))
    }
}
