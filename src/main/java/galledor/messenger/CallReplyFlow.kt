/*
 * The logic of the reply-with-a-message window, over CallReplyCore alone. open rejects the call
 * once the data is there and the account is signed in, and otherwise names the problem the window
 * shows instead of the choices. send trims the text, keeps it within the chat's limit and sends
 * it to the caller; the window closes only when it returns true.
 */
package galledor.messenger

import galledor.messenger.core.CoreLog
import galledor.messenger.ui.screens.CallReplyProblem

/** Ответ сообщением на входящий: отклонить звонок, затем отправить выбранный текст. */
class CallReplyFlow(private val core: CallReplyCore) {

    /** Открыть звонок: null — окно предлагает выбор (звонок уже отклонён), иначе — почему нет. */
    fun open(callId: String?, peerId: String?): CallReplyProblem? {
        if (callId == null || peerId == null) {
            CoreLog.e("CALL", "ответ сообщением: нет данных звонка (call=${callId?.take(8)}, peer=${peerId != null})")
            return CallReplyProblem.NO_DATA
        }
        if (!core.signedIn()) {
            CoreLog.e("CALL", "ответ сообщением на ${callId.take(8)}: вход не выполнен — ответить нельзя")
            return CallReplyProblem.SIGNED_OUT
        }
        core.reject(callId)
        CoreLog.i("CALL", "ответ сообщением на ${callId.take(8)}: звонок отклонён, окно выбора открыто")
        return null
    }

    /** Отправить ответ [answer] ("phrase1".."phrase3" или "custom"); true — отправлен. */
    fun send(callId: String, peerId: String, text: String, answer: String, maxChars: Int): Boolean {
        val t = text.trim()
        if (t.isEmpty() || t.length > maxChars) {
            CoreLog.e("CALL", "ответ сообщением на ${callId.take(8)}: текст пуст или длиннее $maxChars — не отправлен")
            return false
        }
        return try {
            core.send(t, peerId)
            CoreLog.i("CALL", "ответ сообщением на ${callId.take(8)} отправлен ($answer)")
            true
        } catch (e: RuntimeException) {
            CoreLog.e("CALL", "ответ сообщением на ${callId.take(8)} не отправлен (${e.javaClass.simpleName}: ${e.message})")
            false
        }
    }
}
