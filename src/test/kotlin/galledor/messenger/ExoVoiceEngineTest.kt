/*
 * Plays a generated one-second WAV through ExoVoiceEngine under Robolectric and checks what the
 * media session's player exposes. Playback starts at 1.5× with a title, and the test checks the
 * session carries both. It also checks that the session's pause, seek and next buttons reach the
 * Remote callbacks instead of the player. runUntil steps the paused main looper until the Events
 * callback reports the end, and each test releases its session afterwards.
 */
package galledor.messenger

import android.app.Application
import android.os.Looper
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.core.VoiceEngine
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExoVoiceEngineTest {

    /** One second of 8 kHz 16-bit mono PCM in a WAV file. */
    private fun voiceFile(): File {
        // 8000 samples at 8000 Hz make one second; each sample takes two bytes after the standard
        // 44-byte RIFF/WAVE header.
        val samples = 8000
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own eight bytes: 36 header bytes plus the
        // 16000 data bytes.
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        // fmt chunk: 16 bytes long, format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000 = 8000 ×
        // 2, block align 2, 16 bits per sample.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples * 2)
        // A sine with a period of about 25 samples (2π·4) and amplitude 8000, well inside the
        // 16-bit range.
        for (i in 0 until samples) b.putShort((Math.sin(i / 4.0) * 8000).toInt().toShort())
        return File(Files.createTempDirectory("voice").toFile(), "voice.wav").apply { writeBytes(b.array()) }
    }

    /**
     * Advances the main looper 20 ms at a time, with a short real sleep so player threads can run,
     * until done() holds or 20 s of wall time pass; a timeout does not fail here, so the assertion
     * after the call does.
     */
    private fun runUntil(done: () -> Boolean) {
        val t0 = System.currentTimeMillis()
        while (!done() && System.currentTimeMillis() - t0 < 20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    private val eng = ExoVoiceEngine(ApplicationProvider.getApplicationContext<Application>())

    /** One session per id in a process: the next test's engine needs this one gone. */
    @After
    fun release() {
        // sessionIfCreated stays null when nothing played, so a test that never started has
        // nothing to release.
        eng.sessionIfCreated?.release()
    }

    @Test
    fun voicePlaysToItsEndAtTheSpeedWhileTheSessionButtonsGoToTheCore() {
        val calls = mutableListOf<String>()
        eng.events = object : VoiceEngine.Events {
            override fun onEnded() { calls += "ended" }
            override fun onInterrupted(why: String) { calls += "interrupted" }
            override fun onError(why: String) { calls += "error $why" }
        }
        eng.remote = object : VoiceEngine.Remote {
            override fun remotePause() { calls += "pause" }
            override fun remotePlay() { calls += "play" }
            override fun remoteSeek(ms: Long) { calls += "seek $ms" }
            override fun remoteNext() { calls += "next" }
        }
        assertNull("no session before anything played", eng.sessionIfCreated)
        assertTrue(eng.start(voiceFile(), 1.5f, "Anna", "Voice message"))
        val player = eng.sessionIfCreated!!.player
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals("Anna", player.mediaMetadata.title.toString())

        // Skip-to-next is not offered until setHasNext(true); that flag alone switches the command
        // on.
        assertFalse(player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        eng.setHasNext(true)
        assertTrue("next is offered once the core has one", player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        player.pause()
        player.seekTo(300)
        player.seekToNext()
        assertEquals(listOf("pause", "seek 300", "next"), calls)
        // playWhenReady still being true shows that pause() reached only the remote callback and
        // left the player playing.
        assertTrue("the session's pause is the core's to make", player.playWhenReady)

        // The one-second file at 1.5× still runs to its end, because the pause, seek and next
        // presses never touched the player.
        runUntil { "ended" in calls }
        assertEquals(listOf("pause", "seek 300", "next", "ended"), calls)
    }
}
