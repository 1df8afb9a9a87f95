/*
 * Robolectric Compose tests drive the chat screen of a signed-in user against a stub server and
 * simulated other phones, from a launch over an existing sign-in. The setup signs the user in,
 * signs the support account in on the server, launches the app, then creates the peer Boris and a
 * reader for the peer's side of the chat. Each test acts through the UI or through a simulated
 * phone's chat core, then waits with app.until on conditions checked at both ends: the app's core
 * message flow, the peer's feed, the server's records or the semantics tree. Helpers read those
 * trees and feeds; several tests also save screenshots.
 */
package galledor.messenger

import android.content.ClipboardManager
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextRange
import galledor.messenger.core.CoreChat
import galledor.messenger.ui.FailReason
import galledor.messenger.ui.L
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageLimits
import galledor.messenger.ui.MessageStatus
import galledor.messenger.ui.TypingKind
import galledor.server.ServerKit
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** The chat screen between the app's user and another phone, against stubs/server, from a returning user's start. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    /**
     * An empty rule starts no activity of its own; the activity comes from app.launch in the
     * setup.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The support phone number and the assistant flag are what
     * supportChatAsksForAssistantConsentFirst depends on.
     */
    private val app = AppKit(compose, ServerKit(supportPhone = SUPPORT, supportAssistant = true))
    private lateinit var me: String
    private lateinit var peer: OtherPhone
    /** The peer's list of its chat with the app's user. */
    private lateinit var peerFeed: () -> List<Message>
    /**
     * The cast exposes messages, blocked, supportAIConsent and sendText; it throws
     * ClassCastException if the core's chat is some other type.
     */
    private val chat get() = app.app.core.chat as CoreChat

    /**
     * Order matters: signedIn must run before peer.feed(me) because the feed is keyed by the
     * returned user id, and the app is launched before the peer's phone is made.
     */
    @Before fun start() {
        me = app.signedIn(ME, "Anna")
        app.kit.signIn(SUPPORT)  // the support account is there when the app asks for it
        app.launch()
        peer = app.otherPhone(PEER, "Boris")
        peerFeed = peer.feed(me)
    }

    @After fun stop() = app.stop()

    /**
     * Substring match over the merged tree, so text inside a larger row still counts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Whether a node tagged [tag] is drawn, also inside a clickable that merges its children. */
    private fun drawn(tag: String) = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * first() blocks for the flow's current list, a snapshot of the app's side of the chat with
     * [peerId].
     */
    private fun appFeed(peerId: String = peer.id) = runBlocking { chat.messages(peerId).first() }
    /**
     * Throws NoSuchElementException when the peer has no message with exactly this text.
     */
    private fun peerMsg(text: String) = peerFeed().first { it.text == text }
    /** The feed's row of the message with [text]. */
    private fun msg(text: String) = compose.onNode(hasTestTag("chat.msg") and hasText(text, substring = true))
    /**
     * assertIsDisplayed throws when the node is off screen or absent; runCatching turns that into
     * false.
     */
    private fun onScreen(n: SemanticsNodeInteraction) = runCatching { n.assertIsDisplayed() }.isSuccess
    /** Long-presses the message with [text] and picks the menu row [key] (a tag or a label's key). */
    private fun menu(text: String, key: String) {
        // The long press opens the message menu, and the wait for its area keeps the row lookup
        // from racing the menu's appearance.
        msg(text).performTouchInput { longClick() }
        app.until("menu open") { drawn("menu.area") }
        // The rows sit in the backdrop's clickable, which merges their tags away.
        (if (drawn(key)) compose.onNode(hasTestTag(key), useUnmergedTree = true) else compose.onNodeWithText(L.t(key)))
            .performScrollTo().performClick()
    }
    /**
     * Appends to whatever the input already holds, at the current cursor.
     */
    private fun type(text: String) = app.node("chat.input").performTextInput(text)
    /**
     * Types then taps send, so the text is added to any draft already there.
     */
    private fun send(text: String) { type(text); app.node("chat.send").performClick() }

    /** The peer writes [texts]; the app opens the chat from the chats list. */
    private fun openChatWith(vararg texts: String) {
        // Each text is sent from the peer's core with no reply target.
        texts.forEach { peer.chat.sendText(it, me, null) }
        app.until("chat listed") { shows("Boris") }
        // The row is matched by the peer's name so other chats in the list are not picked.
        compose.onNode(hasTestTag("chat.row") and hasText("Boris", substring = true)).performClick()
        // Only the last text is waited for, on the assumption that earlier ones are drawn with it.
        app.until("${texts.last()} shown") { shows(texts.last()) }
    }

    @Test fun textBothWaysWithDraftTypingAndReadMarks() {
        openChatWith("Hello Anna")
        // Opening the chat is expected to mark the peer's only message READ on the peer's side.
        app.until("read mark at the peer") { peerFeed().single().status == MessageStatus.READ }
        // Typing: the peer sees it, and the app shows the peer's.
        type("Hi Bo")
        // peerTyping is read as a StateFlow whose value maps a user id to its typing kind.
        app.until("peer sees typing") { (peer.chat.peerTyping as StateFlow).value[me] == TypingKind.TYPING }
        peer.chat.setTyping(TypingKind.TYPING, me)
        app.until("typing shown") { drawn("chat.typing") }
        // The draft stays when the chat is left and is there again on return.
        app.node("chat.back").performClick()
        app.until("draft in the list") { shows("Hi Bo") }
        compose.onNodeWithTag("chat.row").performClick()
        // TextRange(5) puts the cursor after the five characters of "Hi Bo", so the "ris" typed
        // next makes "Hi Boris".
        app.node("chat.input").assertTextEquals("Hi Bo").performTextInputSelection(TextRange(5))
        send("ris")
        app.until("the peer has it") { peerFeed().any { it.text == "Hi Boris" } }
        peer.chat.markRead(me)
        // The last item of the app's feed is the message just sent.
        app.until("read by the peer") { appFeed().last().status == MessageStatus.READ }
        app.screenshot("chat-text")
    }

    @Test fun replyJumpAndSearch() {
        // Eleven words; with "lima word" added later, twelve messages contain "word", which is the
        // counter total checked below.
        val words = listOf("alpha", "bravo", "charlie", "delta", "echo", "foxtrot", "golf", "hotel", "india", "juliet", "kilo")
        words.forEach { peer.chat.sendText("$it word", me, null) }
        // Waiting until none is SENDING ensures "alpha word" has its messageId before the reply
        // points at it.
        app.until("all sent") { peerFeed().size == words.size && peerFeed().all { it.status != MessageStatus.SENDING } }
        // A reply to the oldest message, so its quote sits near the bottom while the original lies
        // far above.
        peer.chat.sendText("about the first", me, peerMsg("alpha word").messageId)
        openChatWith("lima word")
        // A reply by swiping the message left.
        msg("kilo word").performTouchInput { swipeLeft(startX = width * 0.6f, endX = width * 0.1f) }
        // Used here only to require that the reply bar is present.
        app.node("composer.reply")
        send("noted")
        app.until("the reply at the peer") { peerFeed().any { it.text == "noted" && it.replyTo == peerMsg("kilo word").messageId } }
        // The quote jumps to its original.
        assertFalse(onScreen(msg("alpha word")))
        compose.onNode(hasTestTag("msg.quote") and hasText("alpha word")).performClick()
        app.until("the original shown") { onScreen(msg("alpha word")) }
        app.node("chat.down").performClick()
        // The down button scrolls the list to the newest messages, pushing "alpha word" out of
        // view again.
        app.until("back at the bottom") { !onScreen(msg("alpha word")) }
        // Search steps from the newest match to older ones.
        app.node("chat.more").performClick()
        app.node("chat.more.search").performClick()
        app.node("chat.search.field").performTextInput("word")
        // Search starts at the newest of the 12 matches, so the counter reads 1 of 12.
        app.until("first of all") { shows(L.f("search.counter", 1, 12)) }
        // Eleven steps move from match 1 to match 12, the oldest.
        repeat(11) { app.node("chat.search.older").performClick() }
        app.until("the oldest shown") { shows(L.f("search.counter", 12, 12)) && onScreen(msg("alpha word")) }
        app.screenshot("chat-search")
    }

    @Test fun editReactAndDeleteForBoth() {
        openChatWith("Morning")
        send("See you at 9")
        // The edit waits for DELIVERED so it applies to a message the server already has.
        app.until("sent") { appFeed().last().status == MessageStatus.DELIVERED }
        menu("See you at 9", "menu.edit")
        app.node("composer.edit")
        app.node("chat.input").performTextReplacement("See you at 10")
        app.node("chat.editDone").performClick()
        // editedAt being set at the peer separates an edit from a plain new message with the same
        // text.
        app.until("edited at the peer") { peerFeed().any { it.text == "See you at 10" && it.editedAt != null } }
        // A reaction to the peer's message.
        msg("Morning").performTouchInput { longClick() }
        app.until("menu open") { drawn("menu.reactions") }
        // The first child of the reactions row is picked, whichever emoji it is.
        compose.onNode(hasTestTag("menu.reactions"), useUnmergedTree = true).onChildren().onFirst().performClick()
        app.until("reaction at the peer") { peerMsg("Morning").reactions.any { it.userId == me } }
        app.until("reaction shown") { drawn("msg.reaction") }
        app.screenshot("chat-edit-react")
        // Deleted for both.
        menu("See you at 10", "menu.delete")
        // Both ends are checked: the peer's feed and the app's screen.
        app.until("gone at both") { peerFeed().none { it.text == "See you at 10" } && !shows("See you at 10") }
    }

    @Test fun pinAndUnpinForBoth() {
        openChatWith("Meeting at noon")
        menu("Meeting at noon", "menu.pin")
        // The "both" choice pins for the peer too, which the peer's pinned flag below confirms.
        app.node("pin.choice.both").performClick()
        app.until("pinned at both") { drawn("pin.bar") && peerMsg("Meeting at noon").pinned }
        app.screenshot("chat-pinned")
        menu("Meeting at noon", "menu.unpin")
        app.node("pin.choice.both").performClick()
        // Unpinning with the same choice clears the bar here and the flag at the peer.
        app.until("unpinned at both") { !drawn("pin.bar") && !peerMsg("Meeting at noon").pinned }
    }

    @Test fun forwardToAnotherChat() {
        // A second simulated phone, so the forward has a chat other than Boris's to go to.
        val carl = app.otherPhone(CARL, "Carl")
        val carlFeed = carl.feed(me)
        carl.chat.sendText("Carl here", me, null)
        // Carl writes first so his chat exists in the app and is listed in the forward picker.
        app.until("Carl's chat") { appFeed(carl.id).isNotEmpty() }
        openChatWith("News for Carl")
        menu("News for Carl", "menu.forward")
        app.node("forward.picker")
        // Name plus click action picks Carl's row in the picker, not other text with his name.
        compose.onNode(hasText("Carl") and hasClickAction()).performClick()
        app.until("Carl has it") { carlFeed().any { it.text == "News for Carl" && it.forwarded } }
        // After forwarding the app is expected to open Carl's chat and show the forwarded label.
        app.until("Carl's chat open") { shows("Carl here") && shows(L.t("chat.forwarded")) }
        app.screenshot("chat-forwarded")
    }

    @Test fun copyShareAndReadAloud() {
        openChatWith("Read me this")
        menu("Read me this", "menu.copy")
        // !! fails the test when copying left the clipboard empty.
        val clip = app.app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Read me this", clip.getItemAt(0).text.toString())
        menu("Read me this", "menu.share")
        // nextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        val chooser = shadowOf(app.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated; the suppression only silences that
        // warning.
        @Suppress("DEPRECATION") val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Read me this", shared.getStringExtra(Intent.EXTRA_TEXT))
        // Read aloud: the engine connects, then speaks the text.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        menu("Read me this", "menu.speak")
        // The speaking mark must appear before the engine has reported initialisation.
        app.until("engine asked for") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null && drawn("msg.speaking") }
        app.screenshot("chat-speaking")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow does not initialise by itself; the listener is called by hand with SUCCESS.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The mark clears once the text has been spoken.
        app.until("spoken to the end") { tts.lastSpokenText == "Read me this" && !drawn("msg.speaking") }
    }

    @Test fun threeSelectedMessagesShareInOneSheet() {
        openChatWith("One", "Two", "Three")
        // The menu's select row enters selection mode with "One" selected; plain taps then add
        // messages.
        menu("One", "menu.select")
        msg("Two").performClick()
        msg("Three").performClick()
        app.node("chat.select.share").performClick()
        val chooser = shadowOf(app.app).nextStartedActivity
        @Suppress("DEPRECATION") val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Selected texts are joined in feed order with a blank line between them.
        assertEquals("One\n\nTwo\n\nThree", shared.getStringExtra(Intent.EXTRA_TEXT))
        // A second nextStartedActivity being null proves that one share sheet was started, not
        // three.
        assertNull("one sheet", shadowOf(app.app).nextStartedActivity)
    }

    @Test fun aTextOverTheLimitStaysAndOneAtTheLimitGoes() {
        openChatWith("Write me a lot")
        // The limit comes from the default MessageLimits, the same value the screen checks.
        val limit = MessageLimits().textChars
        // One character over the limit: the send is refused with a toast and the input kept.
        send("a".repeat(limit + 1))
        assertEquals(L.f("limit.text", limit), ShadowToast.getTextOfLatestToast())
        // Exactly at the limit, the replaced text goes through.
        app.node("chat.input").assertTextEquals("a".repeat(limit + 1)).performTextReplacement("b".repeat(limit))
        app.node("chat.send").performClick()
        app.until("the peer has it") { peerFeed().any { it.text == "b".repeat(limit) } }
        // The refused text never entered the app's feed.
        assertTrue(appFeed().none { it.text?.startsWith("a") == true })
    }

    @Test fun reportAMessage() {
        openChatWith("Cheap pills here")
        menu("Cheap pills here", "menu.report")
        app.node("report.sheet")
        app.node("report.reason.fraud").performScrollTo().performClick()
        // The comment field is found as the text field inside the report sheet.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("report.sheet"))).performScrollTo().performTextInput("sells pills")
        app.node("report.send").performScrollTo().performClick()
        // The server's reports are JSON-like records read with getString by key.
        app.until("report at the server") { app.kit.server.chats.reports.isNotEmpty() }
        val r = app.kit.server.chats.reports.single()
        // The report names the message's author, the peer, and the peer's messageId for that
        // message.
        assertEquals(peer.id, r.getString("user_id"))
        assertEquals(peerMsg("Cheap pills here").messageId, r.getString("message_id"))
        assertEquals("fraud", r.getString("reason"))
        assertEquals("sells pills", r.getString("comment"))
        assertEquals("Cheap pills here", r.getString("text"))
        // The sheet thanks the user before it can be closed with the done button.
        app.until("the sheet's thanks") { shows(L.t("done")) }
        compose.onNodeWithText(L.t("done")).performClick()
        app.until("sheet closed") { !app.has("report.sheet") }
    }

    @Test fun failedSendIsRetriedThenCancelled() {
        openChatWith("Send the whole text")
        val seen = ArrayList<MessageStatus>()
        // Every emission of the app's chat with the peer records the status of the last own
        // message, so the list shows each status change, repeats included.
        peer.scope.launch { chat.messages(peer.id).collect { l -> l.lastOrNull { it.fromMe }?.let { seen += it.status } } }
        // "too long " is 9 characters; 460 repeats make 4140, above 4096.
        val long = "too long ".repeat(460)  // over the server's 4096 characters
        chat.sendText(long, peer.id, null)  // the screen holds its input to the limit; the core sends what it is given
        // TOO_LARGE as the reason ties the failure to the length.
        app.until("failed") { appFeed().last().let { it.status == MessageStatus.FAILED && it.failReason == FailReason.TOO_LARGE } }
        app.screenshot("chat-failed")
        compose.onNodeWithContentDescription(L.t("retry")).performClick()
        // Two FAILED entries mean the retry ran and failed again.
        app.until("tried again") { seen.count { it == MessageStatus.FAILED } == 2 }
        // Cancelled: gone here, never at the peer.
        menu("too long", "menu.delete")
        app.until("gone") { appFeed().none { it.fromMe } }
        // The peer never received the text at any point.
        assertTrue(peerFeed().none { it.text == long })
    }

    @Test fun blockUnblockAndDeleteConversation() {
        openChatWith("Hi from Boris")
        app.node("chat.title").performClick()
        app.node("peer.more").performClick()
        // The first tap opens the confirmation; the second, inside the dialog, confirms it.
        compose.onNodeWithText(L.t("peer.block")).performClick()
        compose.onNode(hasText(L.t("peer.block")) and hasAnyAncestor(isDialog())).performClick()
        app.until("blocked") { peer.id in chat.blocked.value }
        app.node("peer.back").performClick()
        // Used here only to require the unblock bar that replaces the input.
        app.node("chat.unblock")
        peer.chat.sendText("Are you there?", me, null)
        // The server log line with this suffix shows the message was refused rather than
        // delivered.
        app.until("held back by the server") { app.kit.logLines.any { it.endsWith("→ $me: blocked, not delivered") } }
        app.screenshot("chat-blocked")
        app.node("chat.unblock").performClick()
        compose.onNode(hasText(L.t("peer.unblock")) and hasAnyAncestor(isDialog())).performClick()
        app.until("unblocked") { !app.has("chat.unblock") && app.has("chat.input") }
        peer.chat.sendText("Back again", me, null)
        app.until("delivered again") { shows("Back again") }
        // A message held back while blocked is not delivered later after the unblock.
        assertFalse(shows("Are you there?"))
        // The conversation goes for both.
        app.node("chat.more").performClick()
        app.node("chat.more.delete").performClick()
        // Confirming deletes the chat for both; the app lands on the empty chats list.
        compose.onNodeWithText(L.t("conv.deleteConfirm")).performClick()
        app.node("chats.empty")
        app.until("gone at the peer") { peerFeed().isEmpty() }
    }

    @Test fun supportChatAsksForAssistantConsentFirst() {
        // The support account gets a simulated phone so its side of the chat can be read and
        // answered.
        val support = app.otherPhone(SUPPORT, "Support")
        val supportFeed = support.feed(me)
        app.node("tab.settings").performClick()
        // Opening the developer chat from settings shows the assistant consent card first.
        compose.onNodeWithText(L.t("settings.writeDev")).performScrollTo().performClick()
        app.node("support.ai.card")
        app.node("support.ai.cancel").performClick()
        app.until("card put away") { !app.has("support.ai.card") }
        // Without consent nothing goes; the card comes back and the text stays.
        send("My calls drop")
        app.node("support.ai.card")
        app.node("chat.input").assertTextEquals("My calls drop")
        app.screenshot("chat-support-consent")
        app.node("support.ai.agree").performClick()
        // The stored consent flag must be true and the card gone before sending again.
        app.until("consent saved") { runBlocking { chat.supportAIConsent.first() } == true && !app.has("support.ai.card") }
        app.node("support.ai.waiting")
        app.node("chat.send").performClick()
        app.until("support has it") { supportFeed().any { it.text == "My calls drop" } }
        // Exactly one message: the attempt made before consent never left.
        assertTrue(supportFeed().size == 1)
        app.screenshot("chat-support")
        support.chat.sendText("We are looking into it", me, null)
        // The support's answer clears the waiting indicator.
        app.until("the answer ends the wait") { shows("We are looking into it") && !app.has("support.ai.waiting") }
    }

    @Test fun linkAndPhoneTaps() {
        openChatWith("Docs: https://example.org/help", "Call me: +7 999 123-45-67")
        fun tapLinkIn(text: String): Intent {
            // The link span is a clickable node inside the message, reachable only in the unmerged
            // tree.
            compose.onNode(hasClickAction() and hasAnyAncestor(hasText(text, substring = true)), useUnmergedTree = true).performClick()
            return shadowOf(app.app).nextStartedActivity
        }
        tapLinkIn("Docs: https://example.org/help").let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://example.org/help", it.dataString)
        }
        tapLinkIn("Call me: +7 999 123-45-67").let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // Spaces and dashes are stripped: "+7 999 123-45-67" becomes "tel:+79991234567".
            assertEquals("tel:+79991234567", it.dataString)
        }
        app.screenshot("chat-links")
    }

    /**
     * SUPPORT matches the server kit's support phone; the other numbers are just distinct
     * accounts.
     */
    private companion object {
        const val ME = "+79990004001"
        const val PEER = "+79990004002"
        const val CARL = "+79990004003"
        const val SUPPORT = "+79990004009"
    }
}
