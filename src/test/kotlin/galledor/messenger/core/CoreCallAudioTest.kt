/*
 * An audio call between two clients in one process, each with its own Signaling, WebRtcMedia and
 * CoreCall built as MessengerApp builds them, through the stub server on 127.0.0.1: invited,
 * accepted with the media connected, then ended by the caller.
 */
package galledor.messenger.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.OtherPhone
import galledor.messenger.idleUntil
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.MediaType
import galledor.server.ServerKit
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreCallAudioTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val kit = ServerKit()
    private val clients = mutableListOf<OtherPhone>()

    @After fun stop() {
        clients.forEach { it.scope.cancel() }
        kit.stop()
    }

    /** One signed-in client: its own link, media and call core on the main looper. */
    private fun client(phone: String) = OtherPhone(kit, app, phone).also {
        clients += it
        idleUntil("$phone online") { it.sig.userId.value == it.id }
    }

    @Test fun audioCallGoesToAcceptedAndBackToEnded() {
        val a = client("+79990001001")
        val b = client("+79990001002")

        a.call.start(b.id, MediaType.AUDIO)
        idleUntil("incoming at b") { b.call.current?.phase == CallPhase.INCOMING }
        assertEquals(CallPhase.OUTGOING, a.call.current?.phase)
        val id = b.call.callNow!!.id
        assertEquals(id, a.call.callNow?.id)

        b.call.accept()
        idleUntil("both accepted and talking") {
            listOf(a, b).all { it.call.callNow?.state == "accepted" && it.call.current?.phase == CallPhase.ACTIVE }
        }
        assertEquals(MediaState.ACTIVE, a.media.state.value)

        a.call.end()
        idleUntil("both ended") { listOf(a, b).all { it.call.callNow?.state == "ended" } }
        assertEquals("completed", b.call.callNow?.reason)
        assertEquals(CallPhase.ENDED, b.call.current?.phase)
        assertEquals(MediaState.NONE, b.media.state.value)
    }
}
