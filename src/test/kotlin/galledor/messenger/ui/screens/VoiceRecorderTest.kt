/*
 * Checks that VoiceRecorder discards a recording shorter than one second and resets its state. It
 * also checks that time spent paused is left out: 600 ms, then 1 500 ms paused, then 600 ms gives
 * about 1.2 s. recordFor sleeps real time and then runs the main looper's due tasks, so the
 * recorder's ticker updates state.seconds.
 */
package galledor.messenger.ui.screens

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.ui.MessageKind
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceRecorderTest {

    private val recorder = VoiceRecorder(ApplicationProvider.getApplicationContext<Application>())

    /** The recorder counts wall-clock time; its ticker runs on the main looper. */
    private fun recordFor(ms: Long) {
        Thread.sleep(ms)
        // The sleep advances the wall clock the recorder measures, and idleFor runs the ticker
        // tasks due in that span; without either step the counted time would not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun aRecordingUnderTheMinimumIsDroppedAndPausedTimeDoesNotCount() {
        recorder.start()
        recordFor(200)
        assertNull("under the 1 s minimum", recorder.stop())
        // A dropped recording leaves the state equal to a fresh default RecState.
        assertEquals(RecState(), recorder.state.value)

        recorder.start()
        recordFor(600)
        recorder.pause()
        recordFor(1500)
        assertTrue(recorder.state.value.paused)
        recorder.resume()
        recordFor(600)
        val seconds = recorder.state.value.seconds
        // The range leaves room for scheduling delays; had the pause been counted, the value would
        // be about 2.7 s.
        assertTrue("1.2 s recorded, the pause left out: $seconds", seconds in 1.1..2.0)
        val file = recorder.stop()!!
        assertEquals(MessageKind.VOICE, file.kind)
        // The returned file carries the same duration within the same bounds.
        assertTrue("${file.durationSec}", file.durationSec!! in 1.1..2.0)
    }
}
