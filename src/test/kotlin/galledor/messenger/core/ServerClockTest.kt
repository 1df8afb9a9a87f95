/*
 * ServerClock adds the server's offset to the injected device time only when the gap is above two
 * seconds, and keeps that offset in a file. Server 8.5 s against device 7 s is a gap of 1.5 s,
 * which is ignored. Server 10 s against device 7 s sets an offset of 3 s, so a device time of 20 s
 * reads 23 s, even in a new instance built on the same file. wipe() clears it.
 */
package galledor.messenger.core

import android.app.Application
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerClockTest {

    private val file = File(Files.createTempDirectory("clock").toFile(), "clock_offset.json")

    @Test
    fun offsetAppliesOnlyAboveTwoSecondsAndSurvivesRestartUntilWiped() {
        var device = 7_000L
        val clock = ServerClock(file) { device }
        clock.onServerTime("1970-01-01T00:00:08.500Z")
        assertEquals("1.5 s is within the threshold", 7_000L, clock.now())

        clock.onServerTime("1970-01-01T00:00:10Z")
        assertEquals(10_000L, clock.now())
        device = 20_000L
        assertEquals("the offset is read back after a restart", 23_000L, ServerClock(file) { device }.now())

        clock.wipe()
        assertEquals(20_000L, ServerClock(file) { device }.now())
    }

    @Test
    fun helloWithoutServerTimeKeepsTheOffset() {
        val clock = ServerClock(file) { 0L }
        clock.onServerTime("1970-01-01T00:01:00Z")
        // With a device time of 0, a server time of 60 s sets the offset. A null and an unparsable
        // time then leave it at 60 s.
        clock.onServerTime(null)
        clock.onServerTime("not a time")
        assertEquals(60_000L, clock.now())
    }
}
