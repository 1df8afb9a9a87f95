/*
 * Covers the settings tab against a ServerKit with one demo number. Each test starts signed in,
 * with notifications granted, online and on the settings list. It then changes a setting and
 * checks the result here, in the server's accounts, and where relevant in a peer phone's copy of
 * the chat. The stores getter fetches the running activity's Stores through the scenario on each
 * access. Waits poll with app.until, and runFor lets time pass when the check is that something
 * did not happen.
 */
package galledor.messenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import android.app.NotificationManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import galledor.messenger.ui.AppLanguage
import galledor.messenger.ui.L
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageStatus
import galledor.messenger.core.PassStore
import galledor.messenger.ui.screens.InAppSoundSetting
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import galledor.messenger.ui.Stores
import galledor.messenger.ui.NameColor
import galledor.messenger.ui.ThemeKind
import galledor.messenger.ui.Wallpaper
import java.io.File
import galledor.server.ServerKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

/** The settings tab's jobs against stubs/server, each from a returning user's start. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppKit(compose, ServerKit(demoPhones = setOf(DEMO)))
    private lateinit var me: String
    private val server get() = app.kit.server
    /**
     * Read through onActivity on every access, so it requires a launched scenario.
     */
    private val stores: Stores get() {
        var s: Stores? = null
        app.scenario!!.onActivity { s = it.stores }
        return s!!
    }

    @Before fun start() {
        me = app.signedIn(PHONE, "Anna")
        // Notifications are granted before launch, so banners can be posted and the notifications
        // screen starts in its on state.
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.launch()
        app.until("online") { me in server.onlineUsers() }
        app.node("tab.settings").performClick()
        app.node("settings.list")
    }

    @After fun stop() = app.stop()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun text(t: String) = compose.onNodeWithText(t)
    /** A node tagged [tag] inside a clickable row (whose semantics merge it away). */
    private fun hasInner(tag: String) = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /** Scrolls the settings list to the row tagged [tag] and taps it. */
    private fun open(tag: String) = app.node(tag).performScrollTo().performClick()

    @Test fun editName() {
        text("Anna").performClick()
        // Replacement removes the old name before entering the new one.
        app.node("settings.name.field").performTextReplacement("Anna Karenina")
        app.node("settings.name.save").performClick()
        app.until("the server has the name") { server.accounts.user(me)?.name == "Anna Karenina" }
        app.until("the name shown") { shows("Anna Karenina") }
        app.screenshot("settings-name")
    }

    @Test fun profilePhotoSetAndRemovedTheOtherUserSeesIt() {
        val boris = app.otherPhone(BORIS)
        // A 400×300 solid-colour JPEG is written to the cache dir and returned as the gallery's
        // pick.
        val jpeg = File(app.app.cacheDir, "pick.jpg")
        jpeg.outputStream().use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 60, 40)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        app.node("settings.photo").performClick()
        app.node("settings.photoGallery").performClick()
        // The gallery request is answered by giving the started intent an OK result whose data is
        // the file's uri.
        app.scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        }
        app.until("the photo on the server") { server.accounts.user(me)?.photo != null }
        app.until("the photo shown") { hasInner("avatar.photo") }
        app.runFor(500)  // the picture is decoded
        app.screenshot("settings-photo")
        // Boris opens the chat with Anna: his app fetches her profile and its photo.
        boris.chat.setViewingAtBottom(true, me)
        // The peer's app keeps fetched avatars in core/avatars under its dir; files are matched by
        // their bytes against the server's stored photo, not by name.
        val avatars = File(boris.dir, "core/avatars")
        app.until("Boris has the photo") { avatars.listFiles().orEmpty().any { it.readBytes().contentEquals(server.accounts.user(me)!!.photo) } }

        // Removal takes the photo menu plus a confirmation; it clears the server's photo and the
        // avatar image here.
        app.node("settings.photo").performClick()
        app.node("settings.removePhoto").performClick()
        app.node("settings.removePhoto.confirm").performClick()
        app.until("the photo gone from the server") { server.accounts.user(me)?.photo == null }
        app.until("the photo gone here") { !hasInner("avatar.photo") }
    }

    @Test fun nameColour() {
        open("settings.appearance")
        open("appearance.nameColor")
        // Picks any colour other than the current one so that a change can be seen; tags and
        // server values use the lower-case enum name.
        val colour = NameColor.entries.first { it != stores.me.value.nameColor }
        open("nameColor.${colour.name.lowercase()}")
        app.until("the server has the colour") { server.accounts.user(me)?.color == colour.name.lowercase() }
        app.until("the colour here") { stores.me.value.nameColor == colour }
        app.screenshot("settings-name-colour")
    }

    @Test fun theme() {
        open("settings.appearance")
        // The dark-theme choice sits on the appearance screen itself.
        app.node("theme.dark").performClick()
        app.until("dark theme") { stores.appearance.theme.value == ThemeKind.DARK }
        app.screenshot("settings-theme-dark")
    }

    @Test fun wallpaper() {
        open("settings.appearance")
        open("appearance.wallpaper")
        app.node("wallpapers.grid")
        // The grid is lazy: scrolling to the item keyed by the enum name composes it before its
        // title is tapped.
        app.node("wallpapers.grid").performScrollToKey(Wallpaper.NIGHT.name)
        text(Wallpaper.NIGHT.title).performClick()
        app.until("night wallpaper") { stores.appearance.wallpaper.value == Wallpaper.NIGHT }
        app.screenshot("settings-wallpaper")
    }

    @Test fun languageSwitchChangesTheTexts() {
        assertEquals(AppLanguage.EN, L.language)  // the phone's
        // The English text is kept to prove it is gone after the switch; L.t reads the current
        // language, so the same key gives the Russian text afterwards.
        val english = L.t("settings.appearance")
        open("settings.language")
        app.node("language.ru")
        app.screenshot("settings-language")
        app.node("language.ru").performClick()
        // Back returns to the settings list, which is drawn again in the new language.
        app.node("screen.back").performClick()
        app.until("settings in Russian") { shows(L.t("settings.appearance")) }
        assertNotEquals(english, L.t("settings.appearance"))
        assertFalse(shows(english))
        app.screenshot("settings-russian")
    }

    @Test fun readReceiptsOffTellsThePeerNothing() {
        val boris = app.otherPhone(BORIS)
        val borisFeed = boris.feed(me)
        open("settings.readReceipts")
        // Tapping the row turns receipts off; the wait reads the account's readReceipts flow.
        app.until("receipts off") { !runBlocking { app.app.core.account.readReceipts.first() } }
        app.screenshot("settings-switches")
        boris.chat.sendText("Are you there?", me, null)
        // The chat is opened through Stores, which reads the message here (unread 0).
        app.scenario!!.onActivity { it.stores.openChatWith(boris.id) }
        app.until("read here") { conversations().singleOrNull()?.unread == 0 }
        // Two seconds later, with receipts off, the peer's copy is still DELIVERED and not READ.
        app.runFor(2000)
        assertEquals(MessageStatus.DELIVERED, borisFeed().single().status)
    }

    @Test fun inAppSoundChimesForAMessageWhileTheAppIsOpen() {
        val boris = app.otherPhone(BORIS)
        val chimes = ArrayList<DataSource>()
        // Every MediaPlayer data source is recorded, so each chime adds one entry; the info
        // reports a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { chimes += it; ShadowMediaPlayer.MediaInfo(300, 0) }
        boris.chat.sendText("Quiet", me, null)
        // With the sound off, a message still posts a banner but plays nothing.
        app.until("a banner") { notified().isNotEmpty() }
        app.runFor(500)
        assertEquals("off at first", 0, chimes.size)

        open("settings.inAppSound")
        // isOn reads the stored setting from the app context, confirming the tap saved it.
        assertTrue(InAppSoundSetting.isOn(app.app))
        boris.chat.sendText("Ding", me, null)
        app.until("a chime") { chimes.size == 1 }
    }

    /**
     * All notifications the shadow notification manager has recorded.
     */
    private fun notified() = shadowOf(app.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun notificationsScreenFollowsTheSystemGrant() {
        open("settings.notifications")
        app.node("notif.on")
        app.screenshot("settings-notifications")
        // Switching notifications off in the shadow manager is what the screen must notice when it
        // resumes.
        shadowOf(app.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        app.node("notif.open").performClick()
        val opened = shadowOf(app.app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(app.app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Back from the system settings: the screen reads the grant again.
        app.scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // After resuming, the screen shows the off state it read from the system again.
        app.node("notif.off")
    }

    @Test fun blockedPeopleListAndUnblock() {
        val boris = app.otherPhone(BORIS)
        boris.chat.sendText("Hi", me, null)
        app.until("Boris's chat") { conversations().isNotEmpty() }
        var blocked = false
        // Blocking goes through the core directly in a main-thread coroutine; blocked becomes true
        // once setBlocked returns.
        MainScope().launch { app.app.core.people.setBlocked(boris.id, true); blocked = true }
        app.until("blocked") { blocked }
        // Some node reading "1" appears once the blocked person is counted.
        app.until("counted") { shows("1") }
        open("settings.blocked")
        app.node("blocked.row.${boris.id}")
        app.screenshot("settings-blocked")
        app.node("blocked.unblock.${boris.id}").performClick()
        app.node("blocked.confirm").performClick()
        app.node("blocked.empty")
        // After unblocking, a new message from the peer reaches this chat's messages again.
        boris.chat.sendText("Still there?", me, null)
        app.until("Boris comes through again") { runBlocking { app.app.core.chat.messages(boris.id).first() }.any { it.text == "Still there?" } }
    }

    /** Boris writes to Anna; returns his list of that chat. */
    private fun chatWithBoris(): Pair<OtherPhone, () -> List<Message>> {
        val boris = app.otherPhone(BORIS)
        val feed = boris.feed(me)
        boris.chat.sendText("Hi Anna", me, null)
        // Waiting until the peer sees DELIVERED means a later empty feed shows erasure rather than
        // a message that never arrived.
        app.until("Anna has it") { conversations().isNotEmpty() && feed().singleOrNull()?.status == MessageStatus.DELIVERED }
        return boris to feed
    }

    @Test fun eraseAllChatsHereAndAtThePeers() {
        val (_, borisFeed) = chatWithBoris()
        // The wipe row is found by its text and scrolled into view before the tap.
        text(L.t("settings.wipe")).performScrollTo().performClick()
        app.node("settings.wipe.confirm").performClick()
        app.until("erased here and at Boris") { conversations().isEmpty() && borisFeed().isEmpty() }
        assertEquals(me, server.accounts.userByPhone(PHONE)?.id)  // still signed in
    }

    @Test fun signOutKeepingThePeersCopies() {
        val (_, borisFeed) = chatWithBoris()
        text(L.t("settings.signOut")).performScrollTo().performClick()
        // Keeping the peers' copies clears the server token, the stored pass and the local chats,
        // yet the peer still holds one message a second later.
        app.node("signOut.keep").performClick()
        app.node("welcome")
        app.screenshot("settings-signed-out")
        assertNull(server.accounts.user(me)?.token)
        assertNull(PassStore.load(app.app))
        assertTrue(conversations().isEmpty())
        app.runFor(1000)
        assertEquals(1, borisFeed().size)
    }

    @Test fun signOutErasingForEveryone() {
        val (_, borisFeed) = chatWithBoris()
        text(L.t("settings.signOut")).performScrollTo().performClick()
        // Erasing for everyone needs a second confirmation and also empties the peer's copy.
        app.node("signOut.eraseAll").performClick()
        app.node("signOut.confirm").performClick()
        app.node("welcome")
        app.until("erased at Boris") { borisFeed().isEmpty() }
        assertNull(server.accounts.user(me)?.token)
    }

    @Test fun theDemoMarkShowsForTheServersDemoAccountOnly() {
        // Only after signing out and signing the demo number in through onboarding should the
        // settings list carry the demo mark; signing out again resets the demo flag.
        assertFalse(app.has("settings.demo"))  // Anna's is an ordinary account
        text(L.t("settings.signOut")).performScrollTo().performClick()
        app.node("signOut.keep").performClick()
        // The demo account signs in through the screens.
        app.node("welcome.accept").performClick()
        app.node("invite.code").performTextInput("123456")  // the server has no invite gate
        app.node("phone.number").performTextInput(DEMO)
        app.node("phone.next").performClick()
        app.node("phone.channel.telegram").performClick()
        // app.code supplies the code the stub server issued for this number.
        app.node("code.input").performTextInput(app.code(DEMO))
        app.node("name.input").performTextInput("Demo")
        app.node("name.start").performClick()
        app.until("main screen") {
            // A permission prompt may appear before the main screen; each poll dismisses it if it
            // is there.
            if (app.has("perm.later")) compose.onNodeWithTag("perm.later").performClick()
            app.has("tab.settings")
        }
        app.node("tab.settings").performClick()
        app.node("settings.demo").performScrollTo().assertTextEquals(L.t("demo.account"))
        app.screenshot("settings-demo")
        text(L.t("settings.signOut")).performScrollTo().performClick()
        app.node("signOut.keep").performClick()
        app.node("welcome")
        assertFalse(stores.demoAccount.value)
    }

    @Test fun deleteAccountTheServerForgetsTheUser() {
        // Deletion needs the button and two confirmations; afterwards the server knows neither the
        // phone nor the id and no pass is stored.
        open("settings.deleteAccount")
        app.node("delete.button")
        app.screenshot("settings-delete-account")
        app.node("delete.button").performScrollTo().performClick()
        app.node("delete.confirm1").performClick()
        app.node("delete.confirm2").performClick()
        app.node("welcome")
        assertNull(server.accounts.userByPhone(PHONE))
        assertNull(server.accounts.user(me))
        assertNull(PassStore.load(app.app))
    }

    /**
     * Blocks for the current value of the chat core's conversations flow.
     */
    private fun conversations() = runBlocking { app.app.core.chat.conversations.first() }

    /**
     * PHONE is the user here, BORIS the peer and DEMO the number given to ServerKit as its demo
     * phone.
     */
    private companion object {
        const val BORIS = "+79990004002"
        const val PHONE = "+79990004001"
        const val DEMO = "+79990004003"
    }
}
