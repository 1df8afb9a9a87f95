/*
 * Robolectric Compose tests cover the diagnostic tools reached from settings: the connection test,
 * a diagnostic call to the developer account, and a crash from the previous run that ends up in a
 * shared problem report. Each test may first create the developer's simulated phone, then calls
 * start, which signs in, launches, waits until the server lists the user online and opens the
 * settings tab. Long network runs are waited on with inRealTime, which holds the looper's clock to
 * wall time. The crash test records an exit with the shadow ActivityManager, restarts the app over
 * the same files and reads both the pending crash file and the shared report.
 */
package galledor.messenger

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.L
import galledor.server.ServerKit
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** The diagnostic tools in settings: the connection test, the diagnostic call to the developer, a problem report and a crash seen on the next launch. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiagToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The developer number is the server's support phone, so the diagnostic call rings that
     * account.
     */
    private val app = AppKit(compose, ServerKit(supportPhone = DEV))
    private lateinit var me: String

    @After fun stop() = app.stop()

    /**
     * Waits for online status so the tools below run with a live connection.
     */
    private fun start() {
        me = app.signedIn(PHONE)
        app.launch()
        app.until("online") { me in app.kit.server.onlineUsers() }
        app.node("tab.settings").performClick()
    }

    /** app.until with the main looper's clock held to the wall clock: the runs pace on System.nanoTime and time out on the looper's clock. */
    private fun inRealTime(what: String, cond: () -> Boolean) {
        val wall0 = System.currentTimeMillis()
        val clock0 = SystemClock.uptimeMillis()
        app.until(what, 60_000) {
            Thread.sleep(maxOf(0, SystemClock.uptimeMillis() - clock0 - (System.currentTimeMillis() - wall0)))
            cond()
        }
    }

    /**
     * Settings entries may sit below the fold, hence the scroll before the click.
     */
    private fun open(tag: String) = app.node(tag).performScrollTo().performClick()

    @Test fun connectionTestRunsToAResult() {
        // The developer's phone exists before the app starts, ready for the test run.
        app.otherPhone(DEV)
        start()
        open("settings.connTest")
        app.node("connTest.start").performClick()
        app.node("connTest.progress")
        inRealTime("the run done") { app.has("connTest.best") }
        app.screenshot("conntest")
        // The LT/udp row must exist, and it is the one named best below.
        app.node("connTest.row.LT/udp")
        compose.onNodeWithText(L.t("connTest.res.ok")).assertExists()
        compose.onNodeWithText(L.f("connTest.best", "LT/udp")).assertExists()
    }

    @Test fun diagnosticCallToTheDeveloper() {
        // Audio permission is granted up front so the call can start without a prompt.
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val dev = app.otherPhone(DEV)
        start()
        open("settings.connTest")
        open("connTest.diagCall")
        app.node("diagCall.start").performClick()
        // The call counts as placed once the developer's side sees it as INCOMING.
        app.until("ringing at the developer") { dev.call.current?.phase == CallPhase.INCOMING }
        dev.call.accept()
        app.node("diagCall.progress")
        // The first measured phase can take long, so this wait gets 60 seconds.
        app.until("the first phase measured", 60_000) { app.has("diagCall.row.1") }
        app.node("call.minimize").performClick()
        app.until("the call minimized") { !app.has("call.minimize") }
        app.screenshot("diagcall")
        app.node("diagCall.cancel").performClick()
        app.node("diagCall.end")
        // A null current call or ENDED both mean the developer's side hung up.
        app.until("the call over at the developer") { dev.call.current?.phase.let { it == null || it == CallPhase.ENDED } }
    }

    @Test fun crashOfTheLastRunIsQueuedAndAProblemReportIsShared() {
        start()
        // The process crashes; the system records it, and the app starts again over the same files.
        shadowOf(app.app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.app.packageName).setPid(4242)
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis() - 60_000)
                .setDescription("NullPointerException in the chat list").build(),
        )
        // The restart reads the recorded exit and writes a crash file under diagnostics/pending.
        app.restart()
        val pending = File(app.app.filesDir, "diagnostics/pending").listFiles().orEmpty()
        // single fails if there is no crash file or more than one.
        val crash = pending.single { it.name.startsWith("crash-") }.readText()
        assertTrue(crash, "ApplicationExitInfo" in crash && "NullPointerException in the chat list" in crash)

        app.node("tab.settings").performClick()
        compose.onNodeWithText(L.t("settings.report")).performScrollTo().performClick()
        app.node("report.note").performTextInput("The chat list closed by itself")
        app.node("report.send").performClick()
        // Without a sender the report goes to the share sheet as a file.
        val chooser = shadowOf(app.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared Uri's last segment names the report file under the cache's reports directory.
        val report = File(app.app.cacheDir, "reports/${stream.lastPathSegment}").readText()
        // The report holds both the user's note and the earlier crash's description.
        assertTrue(report, "The chat list closed by itself" in report && "NullPointerException in the chat list" in report)
    }

    private companion object {
        const val PHONE = "+79990006001"
        const val DEV = "+79990006000"
    }
}
