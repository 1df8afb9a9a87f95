/*
 * Covers the update window and the in-app update against a `ServerKit` serving APKs from a temp
 * folder, where each file name carries version code 46 and a version name. One test sets the
 * server's minimum version so the update is required, and one snoozes the optional update through
 * `UpdateSnooze.clock`. The third plays the system's part with Robolectric shadows, in order:
 * network capabilities, the DownloadManager, the install permission, the installer's
 * `PendingIntent` result, then `ACTION_MY_PACKAGE_REPLACED`. Progress is read from `selfUpdater`'s
 * state, the node tags, `SMCORE_UPDATE` log lines and posted notifications.
 */
package galledor.messenger

import android.app.DownloadManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import galledor.messenger.ui.L
import galledor.messenger.ui.SelfUpdateState
import galledor.messenger.ui.screens.UpdateSnooze
import galledor.server.ServerKit
import java.io.File
import java.net.URL
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The update window from the server's versions, the in-app update from its manifest, and the notice after the update. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    /** The server's update folder; this app is 0.8.28 (45). */
    private val folder: File = Files.createTempDirectory("updates").toFile()
    private val app = AppKit(compose, ServerKit(updates = folder))
    /**
     * The fixed seed gives the same 200,000 APK bytes on every run.
     */
    private val apk = Random(46).nextBytes(200_000)
    /**
     * The `!!` fails the test at once if the app was built without a self-updater.
     */
    private val selfUpdate get() = app.app.selfUpdater!!.state.value

    @After fun stop() {
        // `UpdateSnooze.clock` is a shared static that one test replaces, so it is put back on the
        // real clock before the next test.
        UpdateSnooze.clock = { System.currentTimeMillis() }
        app.stop()
    }

    private fun start(version: String = "0.8.29") {
        // The default 0.8.29 is one version above the app, so by default the server offers an
        // update.
        File(folder, "galledor-46-$version.apk").writeBytes(apk)
        app.signedIn("+79990005001")
        app.launch()
    }

    @Test fun requiredUpdateLeavesNoWayPast() {
        // With the minimum version equal to the offered one, the window must be the required kind,
        // with no `update.later`.
        app.kit.server.minVersion = "0.8.29"
        start()
        app.node("update.required")
        app.node("update.title").assertTextEquals(L.f("updateWin.title", "0.8.29"))
        app.node("update.open")
        app.until("the size of the download") { app.has("selfupdate.size") }
        app.screenshot("update-required")
        assertFalse(app.has("update.later"))
        // Back is pressed and the looper runs for half a second; the chats tab must still not
        // appear behind the required window.
        app.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.runFor(500)
        assertFalse(app.has("tab.chats"))
    }

    @Test fun optionalUpdateLaterIsSnoozedUntilTheRemindTime() {
        start()
        app.node("update.soft")
        app.screenshot("update-optional")
        app.node("update.later").performClick()
        app.node("tab.chats")
        app.restart()
        app.node("tab.chats")
        app.runFor(2000)
        assertFalse("snoozed", app.has("update.soft"))
        // This is 25 hours ahead; the snooze held across the first restart but must have lapsed by
        // this time.
        val later = System.currentTimeMillis() + 25 * 3_600_000L
        UpdateSnooze.clock = { later }
        app.restart()
        app.node("update.soft")
    }

    @Test fun inAppUpdateFromTheManifestThenTheUpdatedNotice() {
        start()
        // This waits until the manifest is read and the state is `Ready`; only then is
        // `update.now` pressed.
        app.until("the manifest read") { selfUpdate is SelfUpdateState.Ready }
        app.node("update.now").performClick()
        // Robolectric's network has no NOT_ROAMING: roaming, where nothing is downloaded.
        app.node("selfupdate.failed")
        app.screenshot("update-roaming")
        val cm = app.app.getSystemService(ConnectivityManager::class.java)
        val home = ShadowNetworkCapabilities.newInstance()
        shadowOf(home).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        // The active network gets `NOT_ROAMING`, so the retry is no longer blocked as roaming and
        // the download starts.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, home)
        app.node("selfupdate.retry").performClick()
        app.node("selfupdate.downloading")
        downloadManagerRuns()
        // No permission to install apps yet: the panel asks for it and opens the system's page.
        app.node("selfupdate.permission")
        app.screenshot("update-permission")
        app.node("selfupdate.permission.open").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.app).nextStartedActivity.action)
        shadowOf(app.app.packageManager).setCanRequestPackageInstalls(true)
        // Back from the system's page: the app comes to the front again and installs.
        app.scenario!!.moveToState(Lifecycle.State.CREATED)
        app.until("in the background") { !app.app.appVisible }
        app.scenario!!.moveToState(Lifecycle.State.RESUMED)
        app.node("selfupdate.installing")
        // The test waits for the `SMCORE_UPDATE` log line that `logged` matches on this text
        // before sending the installer's answer.
        app.until("the APK handed to the installer") { logged("передан установщику") }
        // The system installs it and answers through the app's PendingIntent, with the status filled in.
        val result = PendingIntent.getBroadcast(app.app, 0, Intent(app.app, SelfUpdateResultReceiver::class.java).setPackage(app.app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        result.send(app.app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        app.until("the installer's result received") { logged("установщик: установлено") }
        // The system replaces the package and tells the new version.
        app.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.app.packageName))
        app.until("the notice") { notified().isNotEmpty() }
        // Exactly one notification must be posted, on channel `app_updates`, with a title
        // containing the version.
        assertEquals("app_updates", notified().single().channelId)
        assertTrue(notified().single().extras.getCharSequence("android.title").toString().contains("0.8.28"))
    }

    /**
     * Only log messages that start with `SMCORE_UPDATE` and contain the text count.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.startsWith("SMCORE_UPDATE") && text in it.msg }
    private fun notified() = shadowOf(app.app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Does the system's part of the queued download: fetches its URL into its destination. */
    private fun downloadManagerRuns() {
        val dm = shadowOf(app.app.getSystemService(DownloadManager::class.java))
        // Request ids are scanned from 0 through `requestCount` inclusive, skipping ids with no
        // request; `single()` requires exactly one queued download.
        val request = (0L..dm.requestCount).mapNotNull { dm.getRequest(it) }.map { shadowOf(it) }.single()
        // The APK is fetched from the request's server URL and written to the destination the app
        // asked for.
        val bytes = URL(request.uri.toString()).readBytes()
        File(request.destination.path!!).writeBytes(bytes)
        request.bytesSoFar = bytes.size.toLong()
        request.totalSize = bytes.size.toLong()
        // Setting the byte counts to the full size together with `STATUS_SUCCESSFUL` makes the
        // download look finished to the app.
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }
}
