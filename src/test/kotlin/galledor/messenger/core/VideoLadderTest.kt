/*
 * Drives VideoLadder with bitrate reads stamped in milliseconds. Two low reads drop it to P360,
 * and a probe back up comes after 60 s at that step. When the probe's read carries 700.0, it is
 * aborted back to P360 and the probe wait doubles.
 */
package galledor.messenger.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VideoLadderTest {
    @Test fun twoFloorReadsDropTo360AndAFailedProbeDoublesTheWait() {
        val ladder = VideoLadder()
        ladder.startFrom(2_000_000.0)
        assertNull("one read moves nothing", ladder.read(200_000.0, 0L, true, null, null))
        assertEquals(VideoLadderMove(VideoStep.P360, "floor", 200_000.0), ladder.read(200_000.0, 1_000L, true, null, null))
        // Only 59 000 ms have passed since the drop at 1 000 ms, short of the 60 s wait, so
        // nothing moves.
        assertNull(ladder.read(300_000.0, 60_000L, true, null, null))
        // 60 s at 360p since the drop: a probe up to 720p15.
        assertEquals(VideoLadderMove(VideoStep.P720_15, "probe", 300_000.0), ladder.read(300_000.0, 61_000L, true, null, null))
        // The same bitrate, but with a non-null fourth argument the probe is called off.
        assertEquals("probe_abort", ladder.read(300_000.0, 62_000L, true, 700.0, null)?.why)
        assertEquals(VideoStep.P360, ladder.step)
        // The 60 000 ms wait doubled after the failed probe.
        assertEquals(120_000L, ladder.probeAfterMs)
    }
}
