/*
 * Plays voice messages and audio files. It looks up the item through VoiceSource, drives
 * VoiceEngine and publishes the state in a StateFlow. Engine callbacks, such as end, error,
 * interruption and the remote-control buttons, go back through the same play, pause, seek and
 * close paths. Every state change passes through set, which works out again whether "next" is
 * available and re-checks earpiece mode. The fields current and _playback are set together by
 * start and cleared together by close and onEnded.
 */
package galledor.messenger.core

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import galledor.messenger.ui.VoicePlayRefusal
import galledor.messenger.ui.VoicePlayback
import galledor.messenger.ui.VoicePlayerPort
import galledor.messenger.ui.VoiceRate

/**
 * Голосовые сообщения и аудиофайлы — ядро плеера: запуск, пауза, перемотка,
 * скорость, авто-переход к следующему непрослушанному и режим «у уха».
 *
 * В журнал — только короткие id сообщений.
 */
class CoreVoicePlayer(
    private val source: VoiceSource,
    private val engine: VoiceEngine,
    private val prefs: SharedPreferences,
    private val ear: EarPort? = null,
    /** Идёт ли свой звонок аккаунта. */
    private val callActive: () -> Boolean,
) : VoicePlayerPort, VoiceEngine.Events, VoiceEngine.Remote {

    /**
     * The position ticker is posted on the main looper, so tick and the callbacks it triggers run
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private val _playback = MutableStateFlow<VoicePlayback?>(null)
    override val playback: StateFlow<VoicePlayback?> = _playback

    /**
     * The speed is restored by enum name, and a missing or unknown stored name falls back to X1.
     */
    private var rate = VoiceRate.entries
        .firstOrNull { it.name == prefs.getString(RATE_KEY, null) } ?: VoiceRate.X1

    /**
     * The resume path in play needs this field to be non-null as well as a matching playback, so
     * after close the same message starts again from zero.
     */
    private var current: CoreChat.VoiceItem? = null
    private var listening = false
    /**
     * Set once listen reports no sensor, after which listening is never tried again.
     */
    private var noSensor = false

    /**
     * The ticker stops itself when playback is null or paused. It passes refreshNext=false so the
     * 100 ms updates skip the "next" lookup, but it still calls updateEar so the earpiece checks
     * run on every tick.
     */
    private val tick = object : Runnable {
        override fun run() {
            val v = _playback.value
            if (v == null || !v.isPlaying) return
            set(v.copy(positionMs = engine.positionMs, durationMs = engine.durationMs.takeIf { it > 0 } ?: v.durationMs), false)
            updateEar()
            main.postDelayed(this, TICK_MS)
        }
    }

    init {
        engine.events = this
        engine.remote = this
    }

    fun getRate(): VoiceRate = rate

    /** Включён ли режим «у уха»: звук в разговорный динамик, экран погашен. */
    var atEar = false
        private set
    /**
     * Returns null on success or a refusal reason. The own-call check comes first, so even
     * resuming a paused item is refused during a call.
     */
    override fun play(messageId: String, attachmentId: String): VoicePlayRefusal? {
        if (callActive()) { CoreLog.i("VOICE", "отказ: идёт свой звонок — ${short(messageId)} не включаю"); return VoicePlayRefusal.DURING_CALL }
        val cur = _playback.value
        // То же голосовое — продолжаем с места паузы, а не начинаем с нуля.
        if (cur != null && cur.messageId == messageId && cur.attachmentId == attachmentId && current != null) {
            if (cur.isPlaying) return null
            engine.resume()
            set(cur.copy(isPlaying = true, positionMs = engine.positionMs))
            startTicker()
            CoreLog.i("VOICE", "продолжаю ${short(messageId)} с ${engine.positionMs / 1000} с")
            return null
        }
        // A null lookup and an item without a file both end in NO_FILE.
        val item = source.voiceItem(messageId, attachmentId)
        if (item?.file == null) {
            CoreLog.i("VOICE", "отказ: файла ${short(messageId)} нет на телефоне (не скачано или удалено)")
            return VoicePlayRefusal.NO_FILE
        }
        return start(item)
    }

    private fun start(item: CoreChat.VoiceItem): VoicePlayRefusal? {
        val file = item.file ?: return VoicePlayRefusal.NO_FILE
        // Файл есть, но не читается или пуст — отказываем сразу.
        if (!file.canRead() || file.length() == 0L) {
            CoreLog.e("VOICE", "файл ${short(item.messageId)} не читается — не играю")
            return VoicePlayRefusal.NO_FILE
        }
        // The old ticker is removed too, so two tick chains never run after switching items.
        engine.stop() // прежнее останавливаем, чтобы не было наложения
        main.removeCallbacks(tick)
        val heard = engine.start(file, rate.value, source.peerName(item.peer).orEmpty(),
            if (item.kind == "voice") T("Голосовое сообщение", "Voice message")
            else T("Аудио", "Audio"))
        // close clears current and the state, so the UI doesn't keep showing the previous item as
        // if it were playing.
        if (!heard) {
            CoreLog.e("VOICE", "${short(item.messageId)} не запустилось"); close(); return VoicePlayRefusal.NO_FILE
        }
        current = item
        // Only voice items are marked as listened, and this happens at start, not when playback
        // finishes.
        if (item.kind == "voice") source.markListened(item.messageId, item.attachmentId)
        set(VoicePlayback(item.messageId, item.attachmentId, item.peer, item.fromMe, item.durationMs ?: 0L, 0L, true, rate))
        startTicker()
        CoreLog.i("VOICE", "играю ${item.kind} ${short(item.messageId)}, ${(item.durationMs ?: 0L) / 1000} с, ×${rate.value}")
        return null
    }

    override fun pause() = pauseFor("пауза")

    private fun pauseFor(reason: String) {
        val v = _playback.value ?: return
        if (!v.isPlaying) return
        engine.pause()
        main.removeCallbacks(tick)
        set(v.copy(isPlaying = false, positionMs = engine.positionMs))
        CoreLog.i("VOICE", "пауза ($reason) ${short(v.messageId)} на ${engine.positionMs / 1000} с")
    }

    /**
     * The target is clamped to the known duration. For example, with a duration of 30000, a seek
     * to 45000 gives 30000 and a seek to -5 gives 0. With no duration known (0), only the lower
     * bound applies. The playing or paused flag is left as it was.
     */
    override fun seek(toMs: Long) {
        val v = _playback.value ?: return
        val dur = engine.durationMs.takeIf { it > 0 } ?: v.durationMs
        val at = toMs.coerceIn(0, if (dur > 0) dur else Long.MAX_VALUE)
        engine.seekTo(at)
        set(v.copy(positionMs = at))
    }

    /**
     * The new speed is stored and applied right away; with nothing open it only affects the next
     * start.
     */
    override fun setRate(rate: VoiceRate) {
        this.rate = rate
        prefs.edit().putString(RATE_KEY, rate.name).apply()
        engine.setSpeed(rate.value)
        _playback.value?.let { set(it.copy(rate = rate)) }
    }

    override fun close() {
        // Does nothing when already closed, so repeated calls from errors or deletions don't log
        // twice.
        if (_playback.value == null && current == null) return
        engine.stop()
        main.removeCallbacks(tick)
        current = null
        set(null)
        CoreLog.i("VOICE", "закрыто")
    }

    // ─── входы ───

    fun onCallStarted() = pauseFor("начался свой звонок")

    /**
     * Событие чата: убрали сообщения. Если играющее голосовое среди удалённых —
     * останавливаемся.
     */
    fun onMessagesRemoved() {
        val item = current ?: return
        // Still playable if the source can still find the item, and in that case playback goes on.
        if (source.voiceItem(item.messageId, item.attachmentId) != null) return
        CoreLog.i("VOICE", "${short(item.messageId)} удалено — остановлено")
        close()
    }

    /**
     * Доиграло до конца. Для голосового без своего звонка — переходим к
     * следующему непрослушанному; если его нет или оно не запустилось — закрываем.
     */
    override fun onEnded() {
        val finished = current ?: return
        // The ticker is stopped first. If the next unlistened voice starts, start has already
        // replaced the state and the method returns. If start refuses, the code falls through and
        // clears everything.
        main.removeCallbacks(tick)
        if (finished.kind == "voice" && !callActive()) {
            val next = source.nextUnlistenedVoice(finished.messageId)
            if (next != null) {
                CoreLog.i("VOICE", "конец ${short(finished.messageId)} → следующее непрослушанное ${short(next.messageId)}")
                if (start(next) == null) return
            }
        }
        engine.stop()
        current = null
        set(null)
        CoreLog.i("VOICE", "конец ${short(finished.messageId)} — дальше нечего")
    }

    override fun onError(why: String) {
        CoreLog.e("VOICE", "ошибка звука: $why — остановлено")
        close()
    }

    /** Звук прервали извне — ставим на паузу, а не закрываем. */
    override fun onInterrupted(why: String) = pauseFor(why)

    // ─── Внешние пульты ───

    override fun remotePlay() {
        // Resumes whatever item the state shows, through play, so the call refusal still applies.
        val v = _playback.value ?: return
        play(v.messageId, v.attachmentId)
    }

    override fun remotePause() = pause()

    override fun remoteSeek(ms: Long) = seek(ms)

    /**
     * Uses the same "next unlistened" rule as auto-advance, but goes through play, so it is
     * refused during a call.
     */
    override fun remoteNext() {
        val cur = current ?: return
        val next = source.nextUnlistenedVoice(cur.messageId)
        if (next == null) { CoreLog.i("VOICE", "«следующее»: непрослушанных нет"); return }
        play(next.messageId, next.attachmentId)
    }

    // ─── уши ───

    /**
     * Единственное место, где режим «у уха» выключается и где решается,
     * слушать ли датчик приближения. Включает режим только [onProximity].
     */
    private fun updateEar() {
        val ear = ear ?: return
        val item = current
        // Only a playing voice item counts, so audio files never keep earpiece mode on.
        val playing = _playback.value?.isPlaying == true && item?.kind == "voice"

        // У уха, но переписка ушла с экрана или подключены наушники — пауза.
        if (atEar && playing && item != null) {
            val stop = if (!source.chatOnScreen(item.peer)) "переписку закрыли или приложение ушло с экрана"
                else if (ear.headphones()) "подключены наушники" else null
            // pauseFor calls set, which calls updateEar again with playing false and so turns the
            // mode off. The return avoids doing that work twice.
            if (stop != null) { pauseFor("у уха: $stop"); return }
        }
        if (atEar && !playing) {
            atEar = false
            engine.setEarpiece(false)
            ear.screenOff(false)
            CoreLog.i("VOICE", "у уха — выкл: звук в обычный динамик, экран отпущен")
        }

        // Датчик слушаем, пока режим включён или играет голосовое открытой переписки.
        val want = atEar || playing && item != null && source.chatOnScreen(item.peer)
        if (want && !listening && !noSensor) {
            // true means the listener is subscribed. false means there is no sensor, and from then
            // on want is ignored.
            when (ear.listen(::onProximity)) {
                true -> listening = true
                false -> noSensor = true
            }
        } else if (!want && listening) {
            // Passing null unsubscribes the proximity listener.
            ear.listen(null)
            listening = false
        }
    }

    private fun onProximity(near: Boolean) {
        val ear = ear ?: return
        if (!near) {
            // Moving the phone away only pauses. The pause then runs updateEar, which switches the
            // audio back to the speaker and releases the screen.
            if (atEar) pauseFor("отняли от уха")
            return
        }
        if (atEar) return
        val item = current
        val v = _playback.value
        // Checks are made in order, and the first failing one is the reason that gets logged.
        // Earpiece mode turns on only for a playing voice message of the open chat, with no own
        // call and no headphones.
        val why = if (v == null || !v.isPlaying || item == null) "не играет"
            else when {
                item.kind != "voice" -> "не голосовое (аудиофайл)"
                callActive() -> "идёт свой звонок"
                !source.chatOnScreen(item.peer) -> "переписка этого голосового не на экране"
                ear.headphones() -> "звук в наушниках"
                else -> null
            }
        if (why != null) { CoreLog.i("VOICE", "у уха — не включаю: $why"); return }
        atEar = true
        engine.setEarpiece(true)
        ear.screenOff(true)
        CoreLog.i("VOICE", "у уха — вкл: звук в разговорный динамик, экран гаснет")
    }

    // ─── внутреннее ───

    private fun startTicker() {
        // Removing before posting keeps at most one tick pending.
        main.removeCallbacks(tick)
        main.postDelayed(tick, TICK_MS)
    }

    private fun set(v: VoicePlayback?, refreshNext: Boolean = true) {
        _playback.value = v
        if (refreshNext) {
            // «Следующее» доступно по тому же правилу, что и авто-переход.
            engine.setHasNext(v != null && current?.kind == "voice" &&
                source.nextUnlistenedVoice(v.messageId) != null)
            updateEar()
        }
    }

    /**
     * Only the first 8 characters of an id go into the log.
     */
    private fun short(id: String) = id.take(8)

    companion object {
        const val RATE_KEY = "voice.rate"
        const val TICK_MS = 100L
    }
}
