/*
 * Checks message delivery through an in-process server. A message for an offline user is stored
 * and announced by push. A resent send with the same event_id is answered again without a second
 * delivery. The message comes back on every new connection until it is acked over HTTP, after
 * which the sender sees delivered. A blocked sender still gets msg.sent, but neither the message
 * nor typing reaches the blocker. logged() reads the server's log queue to learn when the server
 * has acted.
 */
package galledor.server

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server.
     */
    private val kit = ServerKit()
    @After fun stop() = kit.stop()

    private fun text(id: String, to: String?) =
        JSONObject().put("type", "msg.send").put("message", JSONObject().put("id", id).put("to", to).put("kind", "text").put("text", "hi"))

    /**
     * Returns only the HTTP status of the ack; the body sends an empty pending_attachments array.
     */
    private fun ack(token: String, id: String): Int = kit.http.newCall(
        Request.Builder().url("${kit.base}/inbox/$id/ack").header("Authorization", "Bearer $token")
            .post(JSONObject().put("pending_attachments", org.json.JSONArray()).toString().toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.code }

    /** Waits for a log line starting with [prefix]. */
    private fun logged(prefix: String): String {
        // Skips unrelated lines; each poll waits up to 5 s and fails the test if nothing arrives.
        while (true) {
            val line = kit.logLines.poll(5, TimeUnit.SECONDS) ?: error("no log line $prefix")
            if (line.startsWith(prefix)) return line
        }
    }

    @Test fun messageIsKeptPushedDeliveredOnceAndAgainUntilAcked() {
        val a = kit.Ws(kit.signIn("+79990002001").second)
        val (bId, bToken) = kit.signIn("+79990002002")
        kit.Ws(bToken).apply {
            send(JSONObject().put("type", "push.register").put("kind", "fcm").put("token", "fcm-b"))
            next("ack")
            // b goes offline after registering its push token, so m1 must take the push path.
            ws.close(1000, null)
        }
        // Waits until the server has seen the close; sending earlier could deliver m1 over the
        // still-open socket.
        logged("ws closed $bId")

        val eid = a.send(text("m1", bId))
        val sent = a.next("msg.sent")
        // The push logged for b names m1.
        assertTrue(logged("push $bId").contains("\"message_id\":\"m1\""))
        // a resend after a lost reply: the same answer, no second delivery
        a.send(text("m1", bId), eid)
        // The same sent_at shows the server replayed its stored answer rather than sending again.
        assertEquals(sent.getString("sent_at"), a.next("msg.sent").getString("sent_at"))

        val b1 = kit.Ws(bToken)
        assertEquals("m1", b1.next("msg.new").getJSONObject("message").getString("id"))
        // Each connection gets the message once.
        b1.none()
        // not acked: the next hello brings it again
        val b2 = kit.Ws(bToken)
        assertEquals(a.userId, b2.next("msg.new").getJSONObject("message").getString("from"))
        assertEquals(200, ack(bToken, "m1"))
        assertEquals("delivered", a.next("msg.status").getString("status"))
        // After the ack, a new connection brings nothing.
        kit.Ws(bToken).none()
    }

    @Test fun blockedSenderIsAnsweredButNothingArrives() {
        val a = kit.Ws(kit.signIn("+79990002003").second)
        val b = kit.Ws(kit.signIn("+79990002004").second)
        b.send(JSONObject().put("type", "block.set").put("user_id", a.userId).put("blocked", true))
        b.next("block.set.ok")
        a.send(text("m2", b.userId))
        // The sender is answered as though the message went through.
        a.next("msg.sent")
        a.send(JSONObject().put("type", "typing").put("to", b.userId).put("kind", "typing"))
        // b receives neither the message nor the typing frame.
        b.none()
    }
}
