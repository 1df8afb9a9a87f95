package galledor.messenger

import kotlinx.coroutines.flow.Flow
import galledor.messenger.ui.MessageLimits

/**
 * Всё, что окну ответа нужно от приложения и ничего больше. Без Android,
 * чтобы [CallReplyFlow] можно было пробовать без поднятого приложения.
 */
interface CallReplyCore {
    /** Отправить текст собеседнику. */
    fun send(text: String, peerId: String)
    /** Отклонить звонок. */
    fun reject(callId: String)
    /** Выполнен ли вход. */
    fun signedIn(): Boolean
    /** Лимиты сообщений. */
    val limits: Flow<MessageLimits>
}
