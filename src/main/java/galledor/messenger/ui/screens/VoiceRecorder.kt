/*
 * records a voice note through MediaRecorder. start() keeps the recorder, the file and the cache
 * generation, then runs a main-thread ticker that refreshes state.seconds every 100 ms. pause()
 * and resume() add up paused time, so elapsed counts only active recording. stop() and cancel()
 * release the recorder and reset state. stop() hands back the file only if the cache generation is
 * unchanged and the minimum duration is met. cancel() deletes the file. Every call except start()
 * returns early while no recorder is held.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.MediaCache
import galledor.messenger.ui.MessageKind

/**
 * record a voice note to a m4a file via MediaRecorder. on stop returns a LocalFile (a FileProvider
 * URI), or null under the minimum duration. pause/resume/cancel. the file lives in the media cache dir.
 */
class VoiceRecorder(private val ctx: Context) {
    val state = MutableStateFlow(RecState())
    private var rec: MediaRecorder? = null
    private var file: File? = null
    /**
     * cache generation captured at start; stop() compares it through dropIfStale.
     */
    private var gen = 0
    private var startedAt = 0L
    private var pausedMs = 0L
    /**
     * start of the current pause in ms; 0 means not paused.
     */
    private var pausedAt = 0L
    private var ticker: Job? = null

    // MediaRecorder may throw during setup/start: catch, don't crash. on failure, stays
    // not-recording and the user is notified.
    fun start() {
        val f = File(MediaCache.dir(ctx), "voice-${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(24000)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Throwable) {
            Diagnostics.log("voice.start_failed", e.javaClass.simpleName)
            // frees the half-configured recorder. rec stays null, so stop, pause and resume do
            // nothing.
            r.release(); notifyUser(ctx, L.t("voice.recordFailed"))
            return
        }
        // fields are set only after start() succeeded.
        rec = r; file = f; gen = MediaCache.generation; startedAt = System.currentTimeMillis()
        state.value = RecState(isRecording = true, seconds = 0.0); pausedMs = 0L; pausedAt = 0L
        ticker = CoroutineScope(Dispatchers.Main).launch {
            // the loop also ends when stop() or cancel() cancels the ticker. While paused, elapsed
            // stays pinned.
            while (state.value.isRecording) {
                delay(100)
                state.value = state.value.copy(seconds = elapsed())
            }
        }
    }

    /** active recording time; during pause pins at the moment of pausing, doesn't tick up. */
    private fun elapsed(): Double {
        val ref = if (pausedAt > 0) pausedAt else System.currentTimeMillis()
        // e.g. start 0, pausedMs 3000, now 10000 gives 7.0 s. If paused at 8000, it gives 5.0 s.
        return (ref - startedAt - pausedMs) / 1000.0
    }

    fun stop(minDuration: Double = 1.0): LocalFile? {
        val r = rec ?: return null
        // measured before teardown, since stop() then resets pausedMs and pausedAt.
        val dur = elapsed()
        // a throw from stop is ignored, so release still runs.
        try { r.stop() } catch (_: Throwable) {}
        r.release(); rec = null; ticker?.cancel()
        state.value = RecState(); pausedMs = 0L; pausedAt = 0L
        val f = file ?: return null
        file = null
        // media cache generation changed since start: the file is dropped.
        if (MediaCache.dropIfStale(gen, f, "voice")) return null
        // e.g. 0.6 s under the default 1.0 s: the file is deleted and null is returned.
        if (dur < minDuration) { f.delete(); return null }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f).toString()
        return LocalFile(uri, MessageKind.VOICE, durationSec = dur)
    }

    /** pause via MediaRecorder.pause(); a throw is caught, not crashed on. */
    fun pause() {
        val r = rec ?: return
        // already paused: no-op.
        if (state.value.paused) return
        try { r.pause() } catch (e: Throwable) {
            Diagnostics.log("voice.pause_failed", e.javaClass.simpleName); return  // state stays recording
        }
        pausedAt = System.currentTimeMillis()
        state.value = state.value.copy(paused = true)
    }

    fun resume() {
        val r = rec ?: return
        if (!state.value.paused) return
        try { r.resume() } catch (e: Throwable) {
            Diagnostics.log("voice.resume_failed", e.javaClass.simpleName)
            notifyUser(ctx, L.t("voice.resumeFailed")); return   // state stays paused
        }
        // e.g. paused at 5000 and resumed at 8000 adds 3000 to pausedMs.
        pausedMs += System.currentTimeMillis() - pausedAt
        pausedAt = 0L
        state.value = state.value.copy(paused = false)
    }

    fun cancel() {
        // stop errors are ignored and the recorder is always released.
        rec?.let { r -> try { r.stop() } catch (_: Throwable) {}; r.release() }
        rec = null; ticker?.cancel(); state.value = RecState(); pausedMs = 0L; pausedAt = 0L
        file?.delete()
    }
}
