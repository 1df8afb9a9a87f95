/*
 * Checks the signed-in app's link to the stub server: the first connect, revocation when the same
 * number signs in elsewhere (while connected or while disconnected) and the maintenance state.
 * Every test begins with start, which signs in, launches and waits until the server lists the user
 * online and the chat core's connection flow reads ONLINE. link reads that flow's value on demand,
 * and the kit's log lines show what the socket sent and received.
 */
package galledor.messenger

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import galledor.messenger.core.PassStore
import galledor.messenger.ui.ConnectionState
import galledor.messenger.ui.L
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** A returning user's start against stubs/server: the connection, a session revoked by another phone, maintenance. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppKit(compose)
    private lateinit var me: String
    private val server get() = app.kit.server

    @Before fun start() {
        me = app.signedIn(PHONE)
        app.launch()
        online()
    }

    @After fun stop() = app.stop()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Blocks the test thread for the current value of the chat core's connection flow.
     */
    private fun link(): ConnectionState = runBlocking { app.app.core.chat.connection.first() }
    private fun online() = app.until("online") { me in server.onlineUsers() && link() == ConnectionState.ONLINE }

    @Test fun startConnectsToTheServer() {
        app.node("tab.chats")
        // The kit logs the socket hello with this user's id, so its presence proves the app
        // connected as this user.
        assert(app.kit.logLines.any { it.startsWith("ws hello $me ") })
        assert(!shows(L.t("conn.connecting")))
    }

    @Test fun anotherPhoneSigningInRevokesThisOne() {
        // Signing the same number in through the kit replaces this session: the app shows the
        // revoked screen and no pass is stored any more.
        app.kit.signIn(PHONE)
        app.node("revoked")
        assertNull(PassStore.load(app.app))
        app.node("revoked.signIn").performClick()
        app.node("welcome")
    }

    @Test fun sessionTakenWhileOfflineIsRevokedOnReconnect() {
        // The socket drops; before the app's next try another phone signs in with the same number.
        synchronized(server.lock) { server.dropConn(me, 1001, "going away") }
        // The drop uses close code 1001 under the server's lock; once the number signs in again,
        // the app's reconnect carries a token the server no longer accepts.
        app.kit.signIn(PHONE)
        app.node("revoked")
        // The hello is refused with the logged reason instead of being accepted.
        assert(app.kit.logLines.contains("ws hello: token not valid — 4001"))
    }

    @Test fun maintenanceIsShownAndTheAppReconnectsAfterIt() {
        // While maintenance is set, the app shows the notice and the link stays MAINTENANCE
        // through 5 s of retries; once maintenance is lifted it comes back ONLINE and the notice
        // goes.
        server.maintenance = true
        app.until("maintenance shown") { shows(L.t("conn.maintenance")) }
        app.runFor(5_000)  // the first tries again are refused
        assertEquals(ConnectionState.MAINTENANCE, link())
        server.maintenance = false
        online()
        app.until("maintenance gone") { !shows(L.t("conn.maintenance")) }
        assertEquals(ConnectionState.ONLINE, link())
    }

    private companion object {
        const val PHONE = "+79990002001"
    }
}
