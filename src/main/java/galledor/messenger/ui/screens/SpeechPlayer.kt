/*
 * Reads a text message aloud through the system TextToSpeech. The engine is bound on the first
 * toggle and then kept; speakingId holds the id of the message being read, or null, for the menu
 * and the bubble. toggle on the message being read stops it, and during a call nothing is read.
 * The voice follows the text: Russian for text with Cyrillic letters, English otherwise. Every
 * failure is told to the user: no engine, no voice for the language, or an error while reading.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale
import galledor.messenger.ui.AppLanguage
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L

/** Чтение сообщения вслух. */
class SpeechPlayer(private val ctx: Context) {
    /** Сообщение, которое сейчас читается; null — ничего не читается. */
    val speakingId: MutableState<String?> = mutableStateOf(null)

    private val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ready = false

    /** Что прочитать, когда движок подключится: id и текст. */
    private var pending: Pair<String, String>? = null

    fun toggle(id: String, text: String, callLive: Boolean, onStart: () -> Unit) {
        if (speakingId.value == id) { stop(); return }
        if (callLive) { notifyUser(ctx, L.t("speak.duringCall")); return }
        stop()
        onStart()
        speakingId.value = id
        val engine = tts
        when {
            // onInit is posted, so it always finds tts assigned, even when the engine fails at once.
            engine == null -> {
                pending = id to text
                tts = TextToSpeech(ctx.applicationContext) { status -> main.post { onInit(status) } }
            }
            ready -> speak(engine, id, text)
            else -> pending = id to text
        }
    }

    fun stop() {
        pending = null
        if (ready) tts?.stop()
        speakingId.value = null
    }

    private fun onInit(status: Int) {
        val engine = tts ?: return
        if (status != TextToSpeech.SUCCESS) {
            // Нет движка: следующее нажатие попробует подключиться снова.
            engine.shutdown()
            tts = null
            Diagnostics.log("speak.init", "failed $status")
            if (pending != null) fail(L.t("speak.noEngine"))
            return
        }
        ready = true
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) { main.post { finished(utteranceId, null) } }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) { main.post { finished(utteranceId, -1) } }
            override fun onError(utteranceId: String, errorCode: Int) { main.post { finished(utteranceId, errorCode) } }
        })
        pending?.let { (id, text) -> pending = null; speak(engine, id, text) }
    }

    private fun speak(engine: TextToSpeech, id: String, text: String) {
        val locale = if (text.any { Character.UnicodeBlock.of(it) == Character.UnicodeBlock.CYRILLIC }) Locale("ru") else Locale.ENGLISH
        if (engine.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
            val ui = if (L.language == AppLanguage.RU) Locale("ru") else Locale.ENGLISH
            fail(L.f("speak.noVoice", locale.getDisplayLanguage(ui)))
            return
        }
        // The engine refuses longer input as a whole, so only the part it takes is read.
        if (engine.speak(text.take(TextToSpeech.getMaxSpeechInputLength()), TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
            fail(L.t("speak.error"))
        }
    }

    /** Конец чтения [utteranceId]; [error] — код ошибки движка или null. */
    private fun finished(utteranceId: String, error: Int?) {
        if (speakingId.value != utteranceId) return
        if (error == null) speakingId.value = null
        else {
            Diagnostics.log("speak.error", "$error")
            fail(L.t("speak.error"))
        }
    }

    private fun fail(text: String) {
        speakingId.value = null
        notifyUser(ctx, text)
    }
}
