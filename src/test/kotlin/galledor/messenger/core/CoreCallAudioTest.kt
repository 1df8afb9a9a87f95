/*
 * An audio call between two clients in one process, each with its own Signaling, WebRtcMedia and
 * CoreCall built as MessengerApp builds them, through the stub server on 127.0.0.1: invited,
 * accepted with the media connected, then ended by the caller.
 */
package galledor.messenger.core

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.MediaType
import galledor.server.ServerKit
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreCallAudioTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val kit = ServerKit()
    private val clients = mutableListOf<Client>()

    init {
        System.setProperty("galledor.signaling", "ws://127.0.0.1:${kit.port}/ws")
    }

    @After fun stop() {
        clients.forEach { it.scope.cancel() }
        kit.stop()
        System.clearProperty("galledor.signaling")
    }

    /** One signed-in client: its own link, media and call core on the main looper. */
    private inner class Client(phone: String) {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val id: String
        val sig = Signaling(app, scope)
        val media = WebRtcMedia(app, cameraGranted = { false })
        val dir = File(app.filesDir, phone).also { it.mkdirs() }
        val names = Names(app)
        val call = CoreCall(sig, scope, names, media, AndroidCallSounds(app), CoreCallHistory(dir, names, scope),
            micGranted = { true }, myId = { sig.userId.value }, ui = null, foreground = { true }, system = null,
            recentFile = File(dir, "calls_recent.json"), serverClock = ServerClock(File(dir, "clock_offset.json")))

        init {
            val (uid, token) = kit.signIn(phone)
            id = uid
            media.signalingUp = { sig.userId.value != null }
            sig.onHelloOk = { call.onHelloOk(it) }
            sig.connect(token)
            clients += this
            until("$phone online") { sig.userId.value == uid }
        }
    }

    /** Runs the main looper (and its clock) until [cond] holds. */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @Test fun audioCallGoesToAcceptedAndBackToEnded() {
        val a = Client("+79990001001")
        val b = Client("+79990001002")

        a.call.start(b.id, MediaType.AUDIO)
        until("incoming at b") { b.call.current?.phase == CallPhase.INCOMING }
        assertEquals(CallPhase.OUTGOING, a.call.current?.phase)
        val id = b.call.callNow!!.id
        assertEquals(id, a.call.callNow?.id)

        b.call.accept()
        until("both accepted and talking") {
            listOf(a, b).all { it.call.callNow?.state == "accepted" && it.call.current?.phase == CallPhase.ACTIVE }
        }
        assertEquals(MediaState.ACTIVE, a.media.state.value)

        a.call.end()
        until("both ended") { listOf(a, b).all { it.call.callNow?.state == "ended" } }
        assertEquals("completed", b.call.callNow?.reason)
        assertEquals(CallPhase.ENDED, b.call.current?.phase)
        assertEquals(MediaState.NONE, b.media.state.value)
    }
}
