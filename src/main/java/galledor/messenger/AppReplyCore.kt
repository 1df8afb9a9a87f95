/*
 * Passes call-reply actions into the app core: text goes to the peer through the chat with no
 * extra argument, rejection waits in the call core, and limits mirror the chat's flow.
 */
package galledor.messenger

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import galledor.messenger.ui.AuthState
import galledor.messenger.ui.MessageLimits

/** Ответ на звонок через ядро приложения: текст, проверка входа, отклонение, лимиты. */
class AppReplyCore(private val app: MessengerApp) : CallReplyCore {
    override fun send(text: String, peerId: String) {
        app.core.chat.sendText(text, peerId, null)
    }
    /**
     * Blocks the calling thread until the account state emits its first value.
     */
    override fun signedIn(): Boolean =
        runBlocking { app.core.account.state.first() } == AuthState.SignedIn
    override fun reject(callId: String) {
        app.callCore.rejectWhenReady(callId)
    }
    override val limits: Flow<MessageLimits>
        get() = app.core.chat.limits
}
