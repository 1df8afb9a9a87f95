/*
 * Drives call signalling through real WebSockets to an in-process server. Calls go through
 * invited, accepted and ended, each state frame reaching both sides with a rising state_version.
 * The tests also cover repeated and refused creates, refused transitions, SDP relay, and ring
 * timeouts ending as no_answer. A busy callee ends a new call at once. users() builds a ServerKit
 * and signs in n phones; next() demands the exact frame type, so the order of assertions follows
 * the order of frames.
 */
package galledor.server

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric like every test here: the Android classes on the test class path only work in its sandbox.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallsTest {
    private var kit: ServerKit? = null
    @After fun stop() { kit?.stop() }

    private fun users(ringMs: Long = 30_000, n: Int = 2): List<ServerKit.Ws> {
        val k = ServerKit(ringMs = ringMs).also { kit = it }
        // Phones differ only in their last digit, 1 to n, so each sign-in makes a distinct user.
        return (1..n).map { k.Ws(k.signIn("+7999000112$it").second) }
    }

    /**
     * Returns the event_id sent, so that errors and acks can be matched to this create.
     */
    private fun create(from: ServerKit.Ws, to: ServerKit.Ws, eventId: String = java.util.UUID.randomUUID().toString()) =
        from.send(JSONObject().put("type", "call.create").put("callee_id", to.userId).put("media_type", "audio"), eventId)

    private fun act(ws: ServerKit.Ws, type: String, call: String) = ws.send(JSONObject().put("type", type).put("call_id", call))

    private fun assertState(m: JSONObject, state: String, version: Int, reason: String? = null) {
        assertEquals(state, m.getString("state"))
        assertEquals(version, m.getInt("state_version"))
        // optString gives "" for an absent field; mapping that to null lets a frame with no reason
        // match the default.
        assertEquals(reason, m.optString("reason").ifEmpty { null })
    }

    @Test fun callGoesInvitedAcceptedEndedWithAcksAndErrors() {
        val (a, b) = users()
        val eid = create(a, b)
        val inv = a.next("call.state")
        assertState(inv, "invited", 1)
        assertTrue(inv.has("expires_at"))
        val id = inv.getString("call_id")
        // The callee receives the same call id in its own invite.
        assertEquals(id, b.next("call.state").getString("call_id"))
        // A resent create (same event_id) makes no second call; a new one finds the caller busy.
        create(a, b, eid)
        // The server answers a repeated event_id with the existing call's state instead of
        // starting a new call.
        assertEquals(id, a.next("call.state").getString("call_id"))
        val busy = create(a, b)
        // The busy error carries the event_id of the refused create.
        assertEquals(busy, a.next("error").also { assertEquals("busy", it.getString("code")) }.getString("event_id"))
        // The callee hears nothing of either the repeated create or the refused one.
        b.none()

        act(b, "call.accept", id)
        assertState(a.next("call.state"), "accepted", 2)
        assertState(b.next("call.state"), "accepted", 2)
        val cancel = act(a, "call.cancel", id)
        // Cancelling a call that is already accepted is refused, and the error names the cancel's
        // event_id.
        assertEquals(cancel, a.next("error").also { assertEquals("forbidden_transition", it.getString("code")) }.getString("event_id"))

        a.send(JSONObject().put("type", "call.sdp").put("call_id", id).put("sdp_type", "offer").put("sdp", "v=0").put("negotiation_generation", 1))
        val sdp = b.next("call.sdp")
        assertEquals("v=0", sdp.getString("sdp"))
        // The relayed SDP reaches the callee without the sender's event_id.
        assertFalse(sdp.has("event_id"))

        val end = act(b, "call.end", id)
        assertState(b.next("call.state"), "ended", 3, "completed")
        // The ender gets the state frame first and then the ack for its end.
        assertEquals(end, b.next("ack").getString("event_id"))
        assertState(a.next("call.state"), "ended", 3, "completed")
        act(b, "call.end", id)
        // Ending a call that has already ended gives a different code from ending an unknown id.
        assertEquals("call_not_active", b.next("error").getString("code"))
        act(b, "call.end", "nope")
        assertEquals("call_not_found", b.next("error").getString("code"))
    }

    @Test fun unansweredInviteEndsAsNoAnswer() {
        val (a, b) = users(ringMs = 400)
        create(a, b)
        a.next("call.state"); b.next("call.state")
        // With ringMs 400 the timeout fires well inside next()'s 5 s wait; version 2 follows the
        // invite's 1.
        assertState(a.next("call.state"), "ended", 2, "no_answer")
        assertState(b.next("call.state"), "ended", 2, "no_answer")
    }

    @Test fun calleeInAnotherCallEndsTheNewCallAsBusyAndGetStateReportsLiveCalls() {
        val (a, b, c) = users(n = 3)
        create(a, b)
        val id = a.next("call.state").getString("call_id")
        b.next("call.state")
        create(c, b)
        // Version 1 with reason busy: the call ends at creation and is never invited.
        assertState(c.next("call.state"), "ended", 1, "busy")
        // b hears of the busy call only as a missed-call row in the chat
        assertEquals("call_missed", b.next("msg.new").getJSONObject("message").getString("kind"))
        val eid = b.send(JSONObject().put("type", "call.get_state"))
        assertEquals(id, b.next("call.state").getString("call_id"))
        // call.get_state answers with the live call's state and then an ack carrying the request's
        // event_id.
        assertEquals(eid, b.next("ack").getString("event_id"))
    }
}
