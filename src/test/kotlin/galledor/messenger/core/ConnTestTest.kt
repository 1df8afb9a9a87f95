/*
 * The connection test: a run through DiagPorts over the stub server's relay (two in-process peers of
 * stubs/webrtc), and the runner's start gate and call-start cancel.
 */
package galledor.messenger.core

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.ui.ConnTestProto
import galledor.messenger.ui.ConnTestRefusal
import galledor.messenger.ui.ConnTestResult
import galledor.messenger.ui.ConnTestState
import galledor.messenger.ui.ConnTestVariant
import galledor.server.ServerKit
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnTestTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * `Main.immediate` runs the coroutines on Robolectric's main looper, so they advance only when
     * `until` idles it. `SupervisorJob` keeps one failing child from cancelling the rest; `stop`
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var kit: ServerKit? = null

    @After fun stop() { scope.cancel(); kit?.stop() }

    /** Runs the main looper with its clock kept to real time (the runner's deadline is on that clock). */
    private fun until(what: String, limitMs: Long = 15_000, cond: () -> Boolean) {
        // Each pass advances the looper by the real time elapsed since the last pass: for example,
        // after 120 ms with 90 already run, it idles 30 ms. The 10 ms sleep lets the server and
        // media threads make progress. `check` throws with the `what` text once `limitMs` has
        // passed.
        val t0 = System.currentTimeMillis()
        var ran = 0L
        while (!cond()) {
            val now = System.currentTimeMillis() - t0
            check(now < limitMs) { "timed out waiting: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran))
            ran = now
            Thread.sleep(10)
        }
    }

    @Test fun runsToAResultThroughTheStubServersRelay() {
        // The support phone is signed in first, so that a diagnostic call target exists; the
        // second sign-in gives the tested user's id and token.
        val k = ServerKit(supportPhone = "+79990003000").also { kit = it }
        k.signIn("+79990003000")
        val (uid, token) = k.signIn("+79990003001")
        val dir = File(app.filesDir, "me").also { it.mkdirs() }
        val sig = Signaling(app, scope, "ws://127.0.0.1:${k.port}/ws")
        val names = Names(app)
        val media = WebRtcMedia(app, cameraGranted = { false })
        val call = CoreCall(sig, scope, names, media, AndroidCallSounds(app), CoreCallHistory(dir, names, scope),
            micGranted = { true }, myId = { sig.userId.value }, ui = null, foreground = { true }, system = null,
            recentFile = File(dir, "calls_recent.json"), serverClock = ServerClock(File(dir, "clock_offset.json")))
        // A notifier that does nothing, so chat messages post no notices.
        val quiet = object : MessageNotifier {
            override fun show(peer: String, title: String, text: String, quiet: Boolean) {}
            override fun chime() {}
            override fun clear(peer: String) {}
            override fun clearAll() {}
        }
        val chat = CoreChat(sig, ChatStore(File(dir, "chat")), names, scope, { true }, { uid },
            HttpInboxApi(AuthApi(k.base)) { token }, quiet, AttachmentFiles(app, File(dir, "att")),
            HttpAttachmentNet(k.base) { token }, { true })
        // `create` returns a nullable value; the `!!` fails the test here if no ports are built.
        val ports = DiagPorts.create(app, scope, call, media, chat, { sig.userId.value != null }, { uid })!!
        // On each hello, chat is told before call.
        sig.onHelloOk = { chat.onHelloOk(it); call.onHelloOk(it) }
        sig.connect(token)
        // the developer named by support.get makes the diagnostic call available
        until("diag call target") { ports.diagCall.available.value }

        // A `null` from `start` means the run was accepted; otherwise it returns a
        // `ConnTestRefusal`.
        assertNull(ports.connTest.start())
        until("run done", 40_000) { ports.connTest.state.value.phase == ConnTestState.Phase.DONE }
        // The run must give exactly one variant, `LT/udp`: connected, with no loss, with a
        // positive throughput, and chosen as best.
        val v = ports.connTest.state.value.results.single()
        assertEquals("LT/udp", v.id)
        assertEquals(ConnTestResult.OK, v.result)
        assertNotNull(v.connectMs)
        assertNotNull(v.loopP50Ms)
        assertEquals(0.0, v.lossPct!!, 0.0)
        assertTrue("kbps ${v.kbpsAvg}", v.kbpsAvg!! > 0)
        assertEquals("LT/udp", ports.connTest.state.value.best)
        assertFalse(ports.connTest.running)
    }

    @Test fun refusedDuringACallOfflineOrWhenRunningAndACallStartStopsTheRun() {
        var inCall = true
        var online = false
        var made = 0
        // The fake loop polls every 20 ms until `abort` is called, so the run stays busy until the
        // test cancels it. `@Volatile` makes the flag written by `abort` visible to the polling
        // coroutine.
        val loop = object : ConnTestLooping {
            @Volatile var aborted = false
            override suspend fun run(): ConnTestOutput {
                while (!aborted) delay(20)
                return ConnTestOutput(ConnTestVariant("LT", ConnTestProto.UDP, ConnTestResult.OK))
            }
            override fun abort() { aborted = true }
        }
        fun server(node: String) = JSONObject().put("node", node).put("urls", JSONArray().put("turn:127.0.0.1:3478"))
        // The runner gets two relay servers, LT and TH. The online and in-call lambdas read the
        // local vars on each call, and the factory counts each loop it builds.
        val r = ConnTestRunner(scope, { listOf(server("LT"), server("TH")) }, { online }, { inCall }, { _, _ -> made++; loop })

        // With a call on and offline at the same time, the result is `DURING_CALL`: the in-call
        // check comes before the connection check.
        assertEquals(ConnTestRefusal.DURING_CALL, r.start())
        inCall = false
        assertEquals(ConnTestRefusal.NOT_CONNECTED, r.start())
        online = true
        assertNull(r.start())
        assertEquals(ConnTestRefusal.RUNNING, r.start())
        // Only the first variant has been built when the run is cancelled.
        until("first variant running") { made == 1 }

        // A call start aborts the running loop. The run ends with one `CANCELLED` result, and TH
        // is never built (`made` stays 1).
        r.callStarted()
        until("run cancelled") { r.state.value.phase == ConnTestState.Phase.CANCELLED }
        assertTrue(loop.aborted)
        assertEquals(listOf(ConnTestResult.CANCELLED), r.state.value.results.map { it.result })
        assertEquals(1, made)
        assertEquals(ConnTestNote.CancelReason.CALL, r.cancelReason)
        assertFalse(r.running)
    }
}
