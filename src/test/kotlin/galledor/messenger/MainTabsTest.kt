/*
 * Drives the signed-in app's main tabs through AppKit against a stub server, with other users
 * simulated by otherPhone peers that send to this user and whose own chat feeds are read back.
 * Each test signs in first, launches, acts on Compose nodes by test tag and waits with app.until
 * until a condition holds. The contacts tests install Book as the contacts provider and answer
 * runtime permission requests by calling the activity's result method directly. count and row
 * search the unmerged semantics tree, so the inner tags of a merged row can still be matched.
 */
package galledor.messenger

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.Lifecycle
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.MessageStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** The main tabs of a returning user against stubs/server: chats, search, contacts and calls. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainTabsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppKit(compose)
    /**
     * The id returned by signedIn; peers address their messages and calls to it, and their feeds
     * are keyed by it.
     */
    private lateinit var me: String

    @Before fun start() {
        me = app.signedIn(ME)
    }

    @After fun stop() = app.stop()

    /** How many nodes match [m] (in the unmerged tree: the rows merge their parts). */
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size
    /** A node tagged [tag] that holds [text]. */
    private fun row(tag: String, text: String) = hasTestTag(tag) and hasAnyDescendant(hasText(text))

    @Test fun chatListShowsUnreadAndLastMessageAndDeletesBySwipeAndSelection() {
        val b = app.otherPhone(B, "Boris")
        val c = app.otherPhone(C, "Clara")
        app.launch()
        app.node("tab.chats")
        // Two messages from one peer and one from the other should give unread counts of 2 and 1;
        // the tab badge then expects 2, the number of chats with unread messages, not the 3
        // messages.
        b.chat.sendText("hello", me, null)
        b.chat.sendText("are you there?", me, null)
        c.chat.sendText("lunch at one", me, null)
        app.until("two chats listed") { count(hasTestTag("chat.row")) == 2 }
        app.until("unread counts") {
            count(row("chat.unread", "2")) == 1 && count(row("chat.unread", "1")) == 1
        }
        assertEquals(1, count(hasTestTag("chat.preview") and hasText("are you there?")))
        assertEquals(1, count(hasTestTag("chat.preview") and hasText("lunch at one")))
        assertEquals(1, count(row("tab.chats.badge", "2")))
        app.screenshot("tab-chats")

        // feed returns a function that re-reads the peer's copy of the chat on each call, so later
        // calls see deletions.
        val bFeed = b.feed(me)
        val cFeed = c.feed(me)
        // Both peers must hold their messages first; otherwise a later isEmpty could mean the
        // messages never arrived rather than that they were deleted.
        app.until("the peers have their messages") { bFeed().size == 2 && cFeed().size == 1 }
        // Swiping the row left and confirming deletes the chat here and also from the peer's feed.
        compose.onNode(row("chat.row", "Boris"), useUnmergedTree = true).performTouchInput { swipeLeft() }
        app.node("chats.deleteConfirm").performClick()
        app.until("Boris's chat gone here and there") { count(hasTestTag("chat.row")) == 1 && bFeed().isEmpty() }

        // With one chat left, the single chat.select node in edit mode belongs to the remaining
        // chat.
        app.node("tabs.edit").performClick()
        app.node("chat.select").performClick()
        app.node("tabs.deleteSelected").performClick()
        app.node("chats.deleteConfirm").performClick()
        app.node("chats.empty")
        app.until("Clara's chat gone there") { cFeed().isEmpty() }
    }

    @Test fun searchFindsChatsAndMessagesAndOpensAHit() {
        val b = app.otherPhone(B, "Boris")
        val c = app.otherPhone(C, "Clara")
        app.launch()
        b.chat.sendText("see you at noon", me, null)
        c.chat.sendText("lunch at one", me, null)
        app.until("two chats listed") { count(hasTestTag("chat.row")) == 2 }
        val search = app.node("chats.search")
        // "tea" matches neither a chat name nor any message text, so the no-results node shows.
        search.performTextInput("tea")
        app.node("search.noResults")
        search.performTextClearance()
        // "cla" matches only the second peer's chat name, giving exactly one hit.
        search.performTextInput("cla")
        app.until("Clara's chat found") { count(row("search.hit", "Clara")) == 1 && count(hasTestTag("search.hit")) == 1 }
        search.performTextClearance()
        // Upper-case "NOON" still finds "see you at noon", so matching ignores case; exactly one
        // hit, the message.
        search.performTextInput("NOON")
        app.until("Boris's message found") { count(row("search.hit", "see you at noon")) == 1 && count(hasTestTag("search.hit")) == 1 }
        app.screenshot("tab-chats-search")

        val bFeed = b.feed(me)
        // Opening the hit opens the sender's chat and reads the message, which the sender then
        // sees as READ.
        app.node("search.hit").performClick()
        app.node("chat.screen")
        assertEquals(1, count(hasTestTag("chat.title") and hasAnyDescendant(hasText("Boris"))))
        app.until("Boris sees his message read") { bFeed().singleOrNull()?.status == MessageStatus.READ }
    }

    @Test fun contactsAskConsentAndPermissionThenSyncAndCall() {
        // Pairs are (name, number); only C is registered on the server at this point.
        book(CONTACT_C to C, CONTACT_B to B)
        app.otherPhone(C, "Clara")
        app.launch()
        app.node("tab.contacts").performClick()
        // The not-now choice is only checked to be offered; agreeing is what leads to the
        // READ_CONTACTS request.
        app.node("contacts.notNow")
        app.node("contacts.agree").performClick()
        permissionResult(Manifest.permission.READ_CONTACTS, granted = true)
        app.until("the contact in the app listed") { count(row("contact.row", CONTACT_C)) == 1 }
        val synced = System.currentTimeMillis()
        app.until("10 s since that sync") { System.currentTimeMillis() - synced > 10_000 }  // hints are heeded once in 10 s

        // Registering B after the 10 s window should make B's phone-book entry appear without
        // another consent or permission step.
        val b = app.otherPhone(B, "Boris")
        app.until("the second user appears") { count(row("contact.row", CONTACT_B)) == 1 }
        app.screenshot("tab-contacts")
        // Calling needs RECORD_AUDIO; it is granted directly so no request is awaited.
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onAllNodes(hasTestTag("contact.call"), useUnmergedTree = true)[0].performClick()  // Boris sorts first
        app.until("Boris is called") { b.call.current?.phase == CallPhase.INCOMING }
    }

    @Test fun deniedContactsPermissionIsGivenInSettings() {
        app.launch()
        app.node("tab.contacts").performClick()
        app.node("contacts.agree").performClick()
        permissionResult(Manifest.permission.READ_CONTACTS, granted = false)
        app.node("contacts.openSettings").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.app).nextStartedActivity.action)
        shadowOf(app.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Moving back through STARTED to RESUMED imitates returning from the system settings
        // screen, so the grant is read again and the list shows.
        app.scenario!!.moveToState(Lifecycle.State.STARTED)
        app.scenario!!.moveToState(Lifecycle.State.RESUMED)
        app.node("contacts.list")
    }

    @Test fun callsTabShowsAMissedCallCallsBackAndDeletes() {
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val b = app.otherPhone(B, "Boris")
        app.launch()
        app.node("tab.chats")
        // The peer starts a call and ends it before it is answered, which should count as one
        // missed call.
        b.call.start(me, MediaType.AUDIO)
        app.until("ringing here") { app.app.callCore.current?.phase == CallPhase.INCOMING }
        b.call.end()
        app.until("missed call in the badge") { count(row("tab.calls.badge", "1")) == 1 }
        // The tab is opened only after the call is over, and opening it clears the missed-call
        // badge.
        callCardGone()
        app.node("tab.calls").performClick()
        app.until("the missed call listed") { count(row("call.row", L.t("tg.missedCall"))) == 1 }
        app.until("the badge gone") { !app.has("tab.calls.badge") }
        app.screenshot("tab-calls")

        // Tapping the row calls the peer back; the peer rejecting adds a second record, hence two
        // rows.
        app.node("call.row").performClick()
        app.until("Boris is called back") { b.call.current?.phase == CallPhase.INCOMING }
        b.call.reject()
        callCardGone()
        assertEquals(2, count(hasTestTag("call.row")))
        app.node("tabs.edit").performClick()
        // Select-all and delete should empty both the list and the stored call history.
        app.node("tabs.selectAll").performClick()
        app.node("tabs.deleteSelected").performClick()
        app.node("calls.deleteConfirm").performClick()
        app.node("calls.empty")
        // history.records is a flow; first() reads its value at this point.
        assertEquals(emptyList<Any>(), runBlocking { app.app.core.history.records.first() })
    }

    /**
     * The call's card counts as gone once callCore has no current call.
     */
    private fun callCardGone() = app.until("the call's card gone") { app.app.callCore.current == null }

    /** The phone book: contacts of these names and numbers. */
    private fun book(vararg contacts: Pair<String, String>) {
        // setupContentProvider creates and registers the Book under the contacts authority, so the
        // app's queries reach it; the rows are added to that same instance.
        Robolectric.setupContentProvider(Book::class.java, ContactsContract.AUTHORITY).rows += contacts
    }

    /** Answers the app's request for [permission] as the user does in the system's dialog. */
    private fun permissionResult(permission: String, granted: Boolean) {
        // The activity is captured from the scenario to read the permission request recorded by
        // its shadow and to deliver the answer to it.
        lateinit var a: MainActivity
        app.scenario!!.onActivity { a = it }
        // Waits until the request exists, because its request code is reused in the reply.
        app.until("$permission asked") { shadowOf(a).lastRequestedPermission?.requestedPermissions?.contains(permission) == true }
        // The shadow grant or denial is set before the callback, so a permission check inside the
        // handler agrees with the result passed in.
        if (granted) shadowOf(app.app).grantPermissions(permission) else shadowOf(app.app).denyPermissions(permission)
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode, arrayOf(permission),
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    /** A phone book for Robolectric, which has no contacts provider: the phone numbers and names in [rows]. */
    class Book : ContentProvider() {
        /**
         * (name, number) pairs, filled by book after the provider is set up.
         */
        val rows = ArrayList<Pair<String, String>>()
        override fun onCreate() = true
        /**
         * Returns every row whatever the uri, projection, selection or order, with the number
         * first and the display name second.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME)).apply { rows.forEach { (name, phone) -> addRow(arrayOf(phone, name)) } }
        /**
         * Writes do nothing: insert returns null and delete and update report 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * The phone-book names differ from the profile names passed to otherPhone, so a contact row
     * found by CONTACT_B or CONTACT_C shows the phone book's name.
     */
    private companion object {
        const val ME = "+79990004001"
        const val B = "+79990004002"
        const val C = "+79990004003"
        const val CONTACT_B = "Boris Ivanov"
        const val CONTACT_C = "Clara Petrova"
    }
}
