/*
 * Drives CoreChat through a scripted Link instead of a network. frame() replays server frames to
 * the handlers CoreChat registered through on(). events and requests record what goes out, and
 * answer decides the reply to each request. The store, names and attachment files are real and
 * live under filesDir/rules. The inbox fetch returns null, ack only records ids, the notifier does
 * nothing, and every attachment network call throws IOException. All coroutines run on the main
 * looper through Dispatchers.Main.immediate, so readers call idle() before they read.
 */
package galledor.messenger.core

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.ui.ConnectionState
import galledor.messenger.ui.Conversation
import galledor.messenger.ui.EditError
import galledor.messenger.ui.FailReason
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.MessageStatus
import galledor.messenger.ui.PinScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat core's rules against a scripted link: what goes out, and what the feed shows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreChatRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failing child from cancelling the rest; stop() cancels the whole
     * scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Records what the core sends; answers requests through [answer]. */
    private class Link : ChatLink {
        override val connection = MutableStateFlow(ConnectionState.ONLINE)
        override val userId = MutableStateFlow<String?>("me")
        val events = ArrayList<JSONObject>()
        val requests = ArrayList<JSONObject>()
        // The default reply is an empty object; tests swap in replies that stamp a time, throw, or
        // suspend on a deferred.
        var answer: suspend (JSONObject) -> JSONObject = { JSONObject() }
        private val handlers = HashMap<String, MutableList<(JSONObject) -> Unit>>()
        // Event ids are numbered by count: e1, e2 and so on.
        override fun sendEvent(body: JSONObject, eventId: String?): String { events += body; return "e${events.size}" }
        override suspend fun request(body: JSONObject, timeoutMs: Long): JSONObject { requests += body; return answer(body) }
        override fun on(type: String, handler: (JSONObject) -> Unit) { handlers.getOrPut(type) { ArrayList() } += handler }
        // A frame is handed to every handler registered for its "type"; a type with no handler
        // does nothing.
        fun frame(j: JSONObject) = handlers[j.getString("type")]?.forEach { it(j) }
    }

    private val link = Link()
    private val acks = ArrayList<String>()
    private val dir = File(ctx.filesDir, "rules")
    /**
     * The store lives in rules/chat and attachment files in rules/att, both under filesDir.
     */
    private val chat = CoreChat(link, ChatStore(File(dir, "chat")), Names(ctx), scope, { true }, { "me" },
        object : InboxApi {
            override suspend fun fetch(messageId: String): JSONObject? = null
            override suspend fun ack(messageId: String, pending: List<String>) { acks += messageId }
        },
        object : MessageNotifier {
            override fun show(peer: String, title: String, text: String, quiet: Boolean) {}
            override fun chime() {}
            override fun clear(peer: String) {}
            override fun clearAll() {}
        },
        AttachmentFiles(ctx, File(dir, "att")),
        object : AttachmentNet {
            override suspend fun upload(a: StoredAttachment, file: File, thumb: File?, progress: (Long) -> Unit) = throw IOException()
            override suspend fun downloadThumb(id: String, dest: File) = throw IOException()
            override suspend fun download(a: StoredAttachment, dest: File, progress: (Long) -> Unit) = throw IOException()
            override suspend fun release(id: String) = throw IOException()
        },
        { true })

    @After fun stop() = scope.cancel()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Starts a collector that keeps the latest list and idles once so the first emission lands. It
     * then returns a reader that idles before each read. Calling feed() again starts another
     * collector, and scope.cancel() ends them all.
     */
    private fun feed(peer: String = "bob"): () -> List<Message> {
        var last = emptyList<Message>()
        scope.launch { chat.messages(peer).collect { last = it } }
        idle()
        return { idle(); last }
    }

    /**
     * Keeps only the first conversation, which is enough because every frame here comes from bob;
     * unlike feed(), it does not idle before returning.
     */
    private fun conversation(): () -> Conversation? {
        var last: Conversation? = null
        scope.launch { chat.conversations.collect { last = it.firstOrNull() } }
        return { idle(); last }
    }

    /**
     * Builds a msg.new frame from bob to me. The text defaults to the id, so the feed's texts can
     * be checked against message ids.
     */
    private fun incoming(id: String, atMs: Long, text: String = id) = link.frame(JSONObject().put("type", "msg.new").put("message",
        JSONObject().put("id", id).put("from", "bob").put("to", "me").put("kind", "text").put("text", text).put("sent_at", isoTime(atMs))))

    /**
     * The reply to msg.send that acknowledges it with the given server time as sent_at.
     */
    private fun sentAnswer(atMs: Long): suspend (JSONObject) -> JSONObject = { JSONObject().put("type", "msg.sent").put("sent_at", isoTime(atMs)) }

    /**
     * The incoming message is stamped 60 s ahead of the phone and the reply to our send 61 s
     * ahead. Ours therefore sorts after b1 and takes the server's time, not the phone's.
     */
    @Test fun ownMessageIsOrderedByTheServerTime() {
        val now = System.currentTimeMillis()
        // the server's clock is a minute ahead of the phone's
        incoming("b1", now + 60_000)
        link.answer = sentAnswer(now + 61_000)
        chat.sendText("mine", "bob", null)
        val f = feed()
        assertEquals(listOf("b1", "mine"), f().map { it.text })
        assertEquals(now + 61_000, f().last().sentAt.time)
        // A message the server acknowledged with msg.sent is WAITING.
        assertEquals(MessageStatus.WAITING, f().last().status)
    }

    /**
     * The same msg.new arrives twice with id b1: the feed keeps one message and unread stays 1,
     * yet each arrival is acked.
     */
    @Test fun resentMessageIsStoredOnceAndAckedAgain() {
        val c = conversation()
        incoming("b1", 1_000)
        incoming("b1", 1_000)
        idle()
        assertEquals(1, feed()().size)
        assertEquals(1, c()!!.unread)
        assertEquals(listOf("b1", "b1"), acks)
    }

    @Test fun editOutsideTheWindowIsRefused() = runBlocking {
        // "old" is 3,601,000 ms old, one second more than an hour; "new" is one second old.
        chat.store.insert(StoredMessage("old", "bob", true, "text", "x", System.currentTimeMillis() - 3_601_000, "sent"))
        chat.store.insert(StoredMessage("new", "bob", true, "text", "x", System.currentTimeMillis() - 1_000, "sent"))
        link.answer = { throw ServerError("edit_expired") }
        for (id in listOf("old", "new")) {
            try { chat.edit(id, "y"); fail("edit $id") } catch (e: EditError) { assertEquals(EditError.Expired, e) }
        }
        // the local window check sends nothing; the server's refusal maps to the same error
        assertEquals(listOf("new"), link.requests.map { it.getString("id") })
    }

    /**
     * Rate limiting maps to daily_limit with a retry time in the future. Quota and size errors map
     * to their code with no time. An IOException or an HTTP 503 gives null.
     */
    @Test fun failuresCarryTheirReasonAndRetrySendsAgain() {
        val at = CoreChat.uploadFailure(AttachmentError.RateLimited(60))!!
        assertEquals("daily_limit", at.first)
        assertTrue(at.second!! > System.currentTimeMillis())
        assertEquals("held_quota" to null, CoreChat.uploadFailure(AttachmentError.Quota("held")))
        assertEquals("too_large" to null, CoreChat.uploadFailure(AttachmentError.TooLarge(10)))
        assertNull(CoreChat.uploadFailure(IOException("reset")))
        assertNull(CoreChat.uploadFailure(AttachmentError.Http(503, "")))

        // A server refusal marks the message FAILED with its reason. retry() sends msg.send a
        // second time, and the new reply moves the message to WAITING.
        link.answer = { throw ServerError("block_check_failed") }
        chat.sendText("hi", "bob", null)
        val f = feed()
        assertEquals(MessageStatus.FAILED, f().single().status)
        assertEquals(FailReason.BLOCK_CHECK_FAILED, f().single().failReason)
        link.answer = sentAnswer(System.currentTimeMillis())
        chat.retry(f().single().messageId)
        assertEquals(MessageStatus.WAITING, f().single().status)
        assertEquals(2, link.requests.count { it.getString("type") == "msg.send" })
    }

    @Test fun aSendCancelledWhileOnItsWayIsDeletedForBoth() {
        val reply = CompletableDeferred<JSONObject>()
        // The reply stays pending until the test completes it, so cancelSending runs while the
        // send is still out.
        link.answer = { reply.await() }
        chat.sendText("oops", "bob", null)
        val f = feed()
        val id = f().single().messageId
        chat.cancelSending(id)
        reply.complete(JSONObject().put("type", "msg.sent").put("sent_at", isoTime(System.currentTimeMillis())))
        assertTrue(f().isEmpty())
        // the server may already hold it: the peer's copy goes too
        val delete = link.events.single { it.getString("type") == "msg.delete" }
        assertEquals(id, delete.getJSONArray("ids").getString(0))
    }

    /**
     * With userId null, sendText stores the message as SENDING and makes no request; onHelloOk
     * later sends it.
     */
    @Test fun withoutConnectionTheMessageWaitsForHello() {
        link.userId.value = null
        chat.sendText("later", "bob", null)
        val f = feed()
        assertEquals(MessageStatus.SENDING, f().single().status)
        assertTrue(link.requests.isEmpty())
        link.userId.value = "me"
        // Only msg.send gets the msg.sent reply; every other request type gets an empty object.
        link.answer = { if (it.getString("type") == "msg.send") sentAnswer(System.currentTimeMillis())(it) else JSONObject() }
        chat.onHelloOk(JSONObject().put("user_id", "me"))
        assertEquals(MessageStatus.WAITING, f().single().status)
    }

    /**
     * pin(b1, false) stays local with no request and shows as MINE. pin(b2, true) sends msg.pin
     * and shows as BOTH. It also adds a PIN_NOTICE message that points at b2.
     */
    @Test fun pinForMeStaysHerePinForBothReachesThePeer() = runBlocking {
        incoming("b1", 1_000)
        incoming("b2", 2_000)
        chat.pin("b1", false)
        assertTrue(link.requests.none { it.getString("type") == "msg.pin" })
        chat.pin("b2", true)
        assertEquals("b2", link.requests.single { it.getString("type") == "msg.pin" }.getString("id"))
        // the peer's unpin made before ours is older and loses
        link.frame(JSONObject().put("type", "msg.pin").put("from", "bob").put("id", "b2").put("on", false).put("at", isoTime(1_500)))
        val f = feed()
        assertEquals(PinScope.MINE, f().single { it.messageId == "b1" }.pinScope)
        assertEquals(PinScope.BOTH, f().single { it.messageId == "b2" }.pinScope)
        assertEquals("b2", f().single { it.kind == MessageKind.PIN_NOTICE }.pinNotice!!.messageId)
    }

    /**
     * Three unread messages. Marking up to b2 leaves only b3 unread. markRead without an id clears
     * the rest. The repeated call sends no second event, so the read events are up_to b2 and then
     * up_to b3.
     */
    @Test fun unreadCountFollowsReadMarks() {
        val c = conversation()
        incoming("b1", 1_000); incoming("b2", 2_000); incoming("b3", 3_000)
        assertEquals(3, c()!!.unread)
        chat.markRead("bob", "b2")
        assertEquals(1, c()!!.unread)
        chat.markRead("bob")
        chat.markRead("bob")
        assertEquals(0, c()!!.unread)
        assertEquals(listOf("b2", "b3"), link.events.filter { it.getString("type") == "msg.read" }.map { it.getString("up_to") })
    }
}
