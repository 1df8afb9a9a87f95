/*
 * Runs ApkSelfUpdate against a MessengerServer that serves files from a temp folder, with
 * Robolectric's shadow DownloadManager standing in for the system. onVersionSignal reads the
 * manifest through source, which counts each read, and leads to Ready. start() queues a download.
 * downloadManagerRuns fetches the bytes by hand and marks the request finished. The updater then
 * checks the file's size and SHA-256 against the manifest and either passes it to the installer or
 * deletes it and reports Failed. The installer records the file name and whether its hash matched.
 */
package galledor.messenger.core

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.ui.SelfUpdateState
import galledor.server.MessengerServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import kotlin.experimental.xor
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelfUpdateTest {

    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val folder = Files.createTempDirectory("updates").toFile()
    private val server = MessengerServer(updates = folder, log = {})
    /**
     * 300,000 random bytes from a fixed seed give the same APK content on every run.
     */
    private val apk = Random(46).nextBytes(300_000)
    /**
     * Dispatchers.Main runs on the Robolectric main looper, so the updater's coroutines move only
     * when runUntil idles it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val dm = ctx.getSystemService(DownloadManager::class.java)
    private var manifestReads = 0
    private val installed = mutableListOf<String>()

    private val installer = object : ApkInstaller {
        override fun canInstall() = true
        override fun openPermissionSettings() {}
        override fun showConfirm(intent: Intent) {}
        override suspend fun install(file: File, sha256: String) {
            installed += "${file.name} ${UpdateManifest.sha256Of(file) == sha256}"
        }
    }

    private val updater by lazy {
        ApkSelfUpdate(
            ownVersionCode = 45, dir = ctx.getExternalFilesDir("updates")!!,
            prefs = ctx.getSharedPreferences("core.selfupdate", 0),
            source = { url -> withContext(Dispatchers.IO) { URL(url).readText() }.also { manifestReads++ } },
            downloads = AndroidApkDownloads(ctx), installer = installer,
            foreground = { true }, roaming = { false }, plainHttpOk = { it == "127.0.0.1" },
            scope = scope, pollMs = 50,
        )
    }

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() {
        scope.cancel()
        server.stop()
    }

    private fun runUntil(what: String, done: () -> Boolean) {
        val t0 = System.currentTimeMillis()
        while (!done()) {
            check(System.currentTimeMillis() - t0 < 20_000) { "timed out waiting for $what; state ${updater.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
        }
    }

    /** Does the system's part for each queued download: fetches its URL into its destination, [alter]ed. */
    private fun downloadManagerRuns(alter: (ByteArray) -> ByteArray = { it }) {
        runUntil("a download") { updater.state.value is SelfUpdateState.Downloading }
        // Request ids from 0 through requestCount are scanned, and the single one not yet
        // SUCCESSFUL is taken. On a later attempt, the requests already finished are skipped.
        val request = (0L..shadowOf(dm).requestCount).mapNotNull { shadowOf(dm).getRequest(it) }
            .map { shadowOf(it) }.single { it.status != DownloadManager.STATUS_SUCCESSFUL }
        assertEquals("${server.origin}/updates/galledor-46-0.8.29.apk", request.uri.toString())
        assertFalse("not over roaming", request.allowedOverRoaming)
        // The bytes come straight from the server's URL and then pass through alter before they
        // are written to the request's destination.
        val bytes = alter(URL(request.uri.toString()).readBytes())
        File(request.destination.path!!).writeBytes(bytes)
        request.bytesSoFar = bytes.size.toLong()
        request.totalSize = bytes.size.toLong()
        // Setting the sizes and the SUCCESSFUL status is what the updater observes as a finished
        // download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test
    fun downloadsTheServersNewerApkChecksItAndHandsItToTheInstaller() {
        File(folder, "galledor-46-0.8.29.apk").writeBytes(apk)
        updater.onVersionSignal("${server.origin}/updates/latest.json", updateDue = true)
        runUntil("the manifest") { updater.state.value != SelfUpdateState.Unavailable }
        // Ready carries the manifest's version name and the size of 300,000 bytes.
        assertEquals(SelfUpdateState.Ready("0.8.29", 300_000), updater.state.value)

        updater.start()
        downloadManagerRuns()
        runUntil("the installer") { installed.isNotEmpty() }
        assertEquals(listOf("galledor-46.apk true"), installed)
        assertEquals(SelfUpdateState.Installing, updater.state.value)
        assertEquals(sha256(apk), UpdateManifest.sha256Of(File(ctx.getExternalFilesDir("updates"), "galledor-46.apk")))
    }

    @Test
    fun aDownloadUnlikeTheManifestIsDeletedAndRetryDownloadsAgain() {
        File(folder, "galledor-46-0.8.29.apk").writeBytes(apk)
        val file = File(ctx.getExternalFilesDir("updates"), "galledor-46.apk")
        updater.onVersionSignal("${server.origin}/updates/latest.json", updateDue = true)
        runUntil("the manifest") { updater.state.value is SelfUpdateState.Ready }

        updater.start()
        // Flips one bit of byte 1,000: the size is unchanged, but the SHA-256 differs.
        downloadManagerRuns { it.copyOf().also { b -> b[1000] = b[1000] xor 1 } }
        runUntil("the hash check") { updater.state.value is SelfUpdateState.Failed }
        assertFalse("a file with another SHA-256 is deleted", file.exists())

        updater.start()
        // Drops the last byte, so the size no longer matches.
        downloadManagerRuns { it.copyOf(it.size - 1) }
        runUntil("the size check") { updater.state.value is SelfUpdateState.Failed }
        assertFalse("a file of another size is deleted", file.exists())
        assertEquals("Retry read the manifest again", 2, manifestReads)

        updater.start()
        downloadManagerRuns()
        runUntil("the installer") { installed.isNotEmpty() }
        assertEquals(listOf("galledor-46.apk true"), installed)
    }

    @Test
    fun aBuildThatIsNotNewerIsNotOffered() {
        // This build's version code 45 equals the app's own, so it is not offered and start()
        // queues no download.
        File(folder, "galledor-45-0.8.28.apk").writeBytes(apk)
        updater.onVersionSignal("${server.origin}/updates/latest.json", updateDue = true)
        runUntil("the manifest") { manifestReads == 1 }
        // A final idle lets any pending state change run before Unavailable is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SelfUpdateState.Unavailable, updater.state.value)

        updater.start()
        assertTrue(updater.state.value is SelfUpdateState.Failed)
        assertEquals("nothing downloaded", 0, shadowOf(dm).requestCount)
    }
}
