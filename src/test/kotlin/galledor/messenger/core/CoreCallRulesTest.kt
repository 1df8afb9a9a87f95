/*
 * Rules of CoreCall over a recording link that plays the server's part: stale state versions,
 * hang-ups that wait for their ack, expiry of an incoming call known only from a push, and busy.
 */
package galledor.messenger.core

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.ui.CallEndDetail
import galledor.messenger.ui.ConnectionState
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.PeerRef
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreCallRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The server side: what the core sent, and frames handed to its handlers. */
    private class Link : ChatLink {
        override val connection = MutableStateFlow(ConnectionState.ONLINE)
        override val userId = MutableStateFlow<String?>("me")
        val sent = mutableListOf<JSONObject>()
        private val handlers = HashMap<String, MutableList<(JSONObject) -> Unit>>()
        override fun sendEvent(body: JSONObject, eventId: String?): String {
            val id = eventId ?: UUID.randomUUID().toString()
            // The body is copied through its string form before `event_id` is added, so the record
            // is not changed by later edits to the caller's object. A given `eventId` is kept, so
            // a resend shows the same id.
            sent += JSONObject(body.toString()).put("event_id", id)
            return id
        }
        // Any `request` call from the core fails the test.
        override suspend fun request(body: JSONObject, timeoutMs: Long): JSONObject = error("no requests here")
        override fun on(type: String, handler: (JSONObject) -> Unit) {
            handlers.getOrPut(type) { mutableListOf() } += handler
        }
        // `fire` passes a frame to every handler registered for its `type`, in the order they were
        // registered; a type with no handlers does nothing.
        fun fire(m: JSONObject) = handlers[m.getString("type")].orEmpty().forEach { it(m) }
        fun finals(type: String) = sent.filter { it.getString("type") == type }
    }

    /** Incoming notices shown and cleared. */
    private class Ui : CallUi {
        val log = mutableListOf<String>()
        /**
         * This records the shown call and returns true.
         */
        override fun showIncoming(callId: String, peer: PeerRef, video: Boolean, phone: String?, onScreen: Boolean, timeoutMs: Long): Boolean {
            log += "show $callId"; return true
        }
        override fun showOngoing(callId: String, peer: PeerRef, video: Boolean) {}
        override fun ongoingHeld(callId: String, peer: PeerRef, video: Boolean, held: Boolean) {}
        override fun ongoingVideo(callId: String, peer: PeerRef, video: Boolean) {}
        override fun clear(callId: String, ongoing: Boolean) { log += "clear $callId" }
        override fun silenceIncoming(callId: String) {}
        override fun screenChanged(callId: String, onScreen: Boolean) {}
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val link = Link()
    private val ui = Ui()
    private val dir = File(app.filesDir, "rules").also { it.mkdirs() }
    private val clock = ServerClock(File(dir, "clock.json"))
    /**
     * The core gets no sounds or history, `foreground` false, and the recording `ui`; `myId` is
     * fixed at "me" to match `link.userId`.
     */
    private val core = CoreCall(link, scope, Names(app), WebRtcMedia(app, cameraGranted = { false }), null, null,
        micGranted = { true }, myId = { "me" }, ui = ui, foreground = { false }, system = null,
        recentFile = File(dir, "recent.json"), serverClock = clock)

    @After fun stop() = scope.cancel()

    /**
     * This advances the main looper's clock by `ms` and runs every task due by then, including the
     * core's timers.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * This builds and fires a `call.state` frame for an audio call that expires 30 seconds after
     * the server clock's now, in ISO-8601.
     */
    private fun state(id: String, state: String, v: Int, caller: String, callee: String, reason: String? = null) =
        link.fire(JSONObject().put("type", "call.state").put("call_id", id).put("state", state).put("state_version", v)
            .put("caller_id", caller).put("callee_id", callee).put("media_type", "audio").put("reason", reason)
            .put("expires_at", Instant.ofEpochMilli(clock.now() + 30_000).toString()))

    @Test fun aStateNoNewerThanTheKnownOneIsIgnored() {
        core.start("peer", MediaType.AUDIO)
        state("c1", "invited", 1, "me", "peer")
        state("c1", "accepted", 2, "me", "peer")
        // Replaying version 1 after version 2 must leave the call at accepted/2.
        state("c1", "invited", 1, "me", "peer")
        assertEquals("accepted" to 2, core.callNow?.let { it.state to it.version })
        state("c1", "ended", 3, "me", "peer", "completed")
        assertEquals("ended", core.callNow?.state)
    }

    @Test fun aHangUpIsResentUnderItsIdUntilAckedAndBecomesEndWhenRefused() {
        state("c1", "invited", 1, "peer", "me")
        // A null `userId` stands for offline, so the reject is queued and not sent.
        link.userId.value = null
        core.reject()
        assertEquals("offline: queued, not sent", 0, link.finals("call.reject").size)
        link.userId.value = "me"
        // Each hello resends the still-unacked reject under its first `event_id`: two hellos give
        // two sends with one id.
        core.onHelloOk(JSONObject())
        core.onHelloOk(JSONObject())
        val rejects = link.finals("call.reject")
        assertEquals(2, rejects.size)
        assertEquals(rejects[0].getString("event_id"), rejects[1].getString("event_id"))
        // The peer had accepted meanwhile: the server refuses the reject, and call.end replaces it.
        link.fire(JSONObject().put("type", "error").put("code", "forbidden_transition").put("event_id", rejects[0].getString("event_id")))
        val end = link.finals("call.end").single()
        assertNotEquals(rejects[0].getString("event_id"), end.getString("event_id"))
        link.fire(JSONObject().put("type", "ack").put("event_id", end.getString("event_id")))
        // After the ack, a later hello must not send `call.end` again.
        core.onHelloOk(JSONObject())
        assertEquals("acked: not sent again", 1, link.finals("call.end").size)
    }

    @Test fun anIncomingKnownOnlyFromAPushIsTakenDownAtItsExpiry() {
        link.userId.value = null
        // While offline, a push with an expiry 2 s ahead shows the incoming notice; idling 3 s
        // passes the expiry and clears it.
        core.onPushIncoming("c1", "peer", false, clock.now() + 2_000)
        assertEquals(listOf("show c1"), ui.log)
        idle(3_000)
        assertEquals(listOf("show c1", "clear c1"), ui.log)
        // A repeated push of the expired call shows nothing.
        core.onPushIncoming("c1", "peer", false, clock.now() + 2_000)
        assertEquals(2, ui.log.size)
    }

    @Test fun busyOnCreateRepeatsTheEndOfTheLastCallAndShowsThePreviousCallEnding() {
        core.start("peer", MediaType.AUDIO)
        state("c1", "invited", 1, "me", "peer")
        core.cancel()
        // The cancel is acked, so it is no longer pending when the next call starts.
        link.fire(JSONObject().put("type", "ack").put("event_id", link.finals("call.cancel").single().getString("event_id")))
        core.start("peer", MediaType.AUDIO)
        val create = link.finals("call.create").last().getString("event_id")
        // A `busy` error on the new `call.create` makes the core send `call.end` for the last
        // call, c1, and mark the current call `PREVIOUS_CALL_ENDING`.
        link.fire(JSONObject().put("type", "error").put("code", "busy").put("event_id", create))
        assertEquals("c1", link.finals("call.end").single().getString("call_id"))
        assertEquals(CallEndDetail.PREVIOUS_CALL_ENDING, core.current?.endDetail)
    }
}
