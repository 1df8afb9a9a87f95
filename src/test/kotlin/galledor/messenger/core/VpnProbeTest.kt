/*
 * Runs VpnProbe against a fake environment in which both paths lead to loopback and an in-process
 * MessengerServer answers. Both paths see the same address, so a bypass is judged IMPOSSIBLE, and
 * with no target the reason is NO_NODE. VpnVerdict is also checked: it folds the phone's VPN state
 * together with the server's foreign flag and keeps a line only when the verdict changes.
 */
package galledor.messenger.core

import android.app.Application
import android.os.Handler
import galledor.server.MessengerServer
import java.net.InetAddress
import java.net.SocketException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnProbeTest {
    private val local = InetAddress.getByName("127.0.0.1")

    /** Both paths on this machine; the physical network refuses the binding, as a VPN without bypass does. */
    private val env = object : VpnProbeEnv {
        override fun vpnOn() = true
        override fun physicalId() = 1L
        override fun physicalNet() = PhysNet.WIFI
        override fun resolve(host: String) = listOf(InetAddress.getByName(host))
        override fun physical() = ProbePath { f -> PathOpen.open(f, local, physical = true) { throw SocketException("EPERM") }.socket }
        override fun tunnel() = ProbePath { f -> PathOpen.open(f, local, physical = false) {}.socket }
        override fun watch(main: Handler, onChange: () -> Unit): () -> Unit = {}
    }

    @Test fun stunAnswersThroughBothPathsWithOneAddressMeanNoBypass() {
        val server = MessengerServer(log = {})
        val port = server.start()
        try {
            // The target points at the port the in-process server bound, so both paths reach that
            // server.
            val r = VpnProbe(env, 2_000L) { 0L }.run(VpnProbeTarget("LT", "127.0.0.1", port))
            assertEquals(Bypass.IMPOSSIBLE to ProbeWhy.SAME_ADDR, r.bypass to r.why)
            // With a null target the probe reports NO_NODE.
            assertEquals(ProbeWhy.NO_NODE, VpnProbe(env, 2_000L) { 0L }.run(null).why)
        } finally {
            server.stop()
        }
    }

    @Test fun serverHomeOverridesThePhoneVpnAndForeignDefersToIt() {
        val v = VpnVerdict()
        // No server flag has been set yet, so the phone's VPN state passes straight through.
        assertEquals(true, v.now(true))
        v.setConnForeign(false)
        // A home server turns the verdict off even though the phone's VPN is on.
        assertEquals(false, v.now(true))
        v.setConnForeign(true)
        // A foreign server defers to the phone, and the phone is off, so the verdict stays false
        // and no third line is added.
        assertEquals(false, v.now(false))
        // A line only when the verdict changes: the last one repeats "off".
        assertEquals(2, v.lines.size)
        assertTrue(v.lines[1], v.lines[1].endsWith("phone=on srv=home → off"))
    }
}
