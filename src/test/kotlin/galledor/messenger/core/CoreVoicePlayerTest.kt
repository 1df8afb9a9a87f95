/*
 * Plays real WAV files through ExoVoiceEngine under Robolectric, with a VoiceSource that serves
 * three voice items and records which ones are marked listened. runUntil steps the main looper in
 * 20 ms slices, for at most 20 s, so that playback moves forward. The first test checks that the
 * speed is kept and that playback skips items already heard. The second checks that an active call
 * refuses new plays and stops the advance. The engine session is released after each test.
 */
package galledor.messenger.core

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.ExoVoiceEngine
import galledor.messenger.ui.VoicePlayRefusal
import galledor.messenger.ui.VoiceRate
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreVoicePlayerTest {

    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val engine = ExoVoiceEngine(ctx)
    private val prefs = ctx.getSharedPreferences("core.voice", 0)
    private val dir = Files.createTempDirectory("voice").toFile()
    private var inCall = false

    /** Half a second of 8 kHz 16-bit mono PCM in a WAV file. */
    private fun wav(name: String): File {
        // 4,000 samples at 8,000 Hz last 0.5 s. Each sample takes 2 bytes, so the data chunk is
        // 8,000 bytes after a 44-byte header.
        val samples = 4000
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        // The fmt chunk: size 16, format 1 (PCM), 1 channel, 8,000 Hz, a byte rate of 16,000
        // (8,000 × 2), a block align of 2 and 16 bits per sample.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples * 2)
        // A sine of i/4 radians at amplitude 8,000.
        for (i in 0 until samples) b.putShort((Math.sin(i / 4.0) * 8000).toInt().toShort())
        return File(dir, name).apply { writeBytes(b.array()) }
    }

    /**
     * Each item's attachment id is "a-" plus its message id, which is the pair the tests pass to
     * play().
     */
    private val items = listOf("m1", "m2", "m3").map { CoreChat.VoiceItem(it, "a-$it", "peer", false, "voice", 500, wav("$it.wav")) }
    private val listened = mutableListOf<String>()
    private val source = object : VoiceSource {
        override fun voiceItem(messageId: String, attachmentId: String) = items.find { it.messageId == messageId }
        // Takes the items after `after` in list order and returns the first one not yet listened.
        // For example, after m1 with m2 already heard, it returns m3.
        override fun nextUnlistenedVoice(after: String) =
            items.dropWhile { it.messageId != after }.drop(1).firstOrNull { it.messageId !in listened }
        override fun peerName(peer: String): String? = "Anna"
        override fun chatOnScreen(peer: String) = false
        override fun markListened(messageId: String, attachmentId: String) { listened += messageId }
    }

    @After
    fun release() {
        engine.sessionIfCreated?.release()
    }

    private fun runUntil(done: () -> Boolean) {
        val t0 = System.currentTimeMillis()
        while (!done()) {
            check(System.currentTimeMillis() - t0 < 20_000) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    @Test
    fun theSpeedIsKeptAndPlaybackGoesOnToTheNextUnlistenedVoice() {
        // Because m2 is already heard, playback goes from m1 straight to m3; the recorded order is
        // m2, m1, m3.
        listened += "m2"
        val player = CoreVoicePlayer(source, engine, prefs, null) { inCall }
        player.setRate(VoiceRate.X1_5)
        assertNull(player.play("m1", "a-m1"))
        // The chosen rate reaches the engine's player as speed 1.5.
        assertEquals(1.5f, engine.sessionIfCreated!!.player.playbackParameters.speed)

        runUntil { player.playback.value?.messageId == "m3" }
        assertEquals("m2 was heard already", listOf("m2", "m1", "m3"), listened)
        runUntil { player.playback.value == null }
        // A new player built on the same prefs reads back X1_5.
        assertEquals("the speed survives a restart", VoiceRate.X1_5, CoreVoicePlayer(source, engine, prefs, null) { inCall }.getRate())
    }

    @Test
    fun duringACallNothingStartsAndNothingAdvances() {
        val player = CoreVoicePlayer(source, engine, prefs, null) { inCall }
        // m1 starts with no refusal. Once inCall is true, m2 is refused, and m1's end does not
        // start the next item.
        assertNull(player.play("m1", "a-m1"))
        inCall = true
        assertEquals(VoicePlayRefusal.DURING_CALL, player.play("m2", "a-m2"))
        runUntil { player.playback.value == null }
        assertEquals("m1 ended during the call: m2 not started", listOf("m1"), listened)
    }
}
