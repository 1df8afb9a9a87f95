/*
 * Defines what the chat screens need from the messaging core: streams of conversations, messages
 * and state, plus commands for sending, editing and managing messages. Required members have no
 * body. Optional members fall back to defaults that log to diagnostics and then do nothing,
 * delete, throw, or emit one fixed value. An implementation therefore overrides only what it
 * supports.
 */
package galledor.messenger.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.json.JSONException
import galledor.messenger.core.PinRefused
import galledor.messenger.core.ServerError

// ─────────────────────────── порт чатов

/**
 * Контракт функций чата. Необязательные функции имеют реализацию по умолчанию: пишут в
 * диагностику и ничего не делают либо бросают исключение.
 */
interface ChatPort {
    val conversations: Flow<List<Conversation>>
    fun messages(conversationId: String): Flow<List<Message>>

    fun sendText(text: String, conversationId: String, replyTo: String?)
    fun sendAttachments(files: List<LocalFile>, caption: String?, conversationId: String)
    fun sendContact(contact: ContactCard, conversationId: String)
    fun sendLocation(point: GeoPoint, conversationId: String)
    fun retry(messageId: String)
    fun delete(messageIds: List<String>)
    fun forward(messageIds: List<String>, conversationId: String)

    /** Отметить прочитанным до [upTo]. По умолчанию читается весь разговор. */
    fun markRead(conversationId: String, upTo: String) = markRead(conversationId)
    /**
     * The ranged overload defaults to calling this one and ignores upTo, so an implementation that
     * overrides only this method marks the whole conversation read.
     */
    fun markRead(conversationId: String)
    fun setMuted(muted: Boolean, conversationId: String)

    fun setTyping(kind: TypingKind?, conversationId: String)
    fun search(query: String): Flow<List<SearchHit>>
    val connection: Flow<ConnectionState>
    fun saveDraft(text: String, conversationId: String)
    val peerTyping: Flow<Map<String, TypingKind>>
    fun conversationWith(userId: String): String
    fun react(messageId: String, emoji: String?)
    fun deleteConversation(conversationId: String)

    /** Лимиты сообщений ядра. */
    val limits: Flow<MessageLimits> get() = flowOf(MessageLimits())

    /** Видит ли пользователь низ ленты. По умолчанию не поддерживается. */
    fun setViewingAtBottom(atBottom: Boolean, conversationId: String) =
        Diagnostics.log("chat.setViewingAtBottom", "not supported by core")

    /** Над чатом сейчас экран звонка. По умолчанию не поддерживается. */
    fun setCallCoversChat(covers: Boolean) =
        Diagnostics.log("chat.setCallCoversChat", "not supported by core")

    /** Отменить отправку; по умолчанию сообщение удаляется. */
    fun cancelSending(messageId: String) {
        // The fallback is logged first, so it shows up in diagnostics. The message is then removed
        // through the implementation's own delete.
        Diagnostics.log("chat.cancelSending", "default → delete")
        delete(listOf(messageId))
    }

    /** Изменить отправленное текстовое сообщение. По умолчанию бросает [EditError.Unsupported]. */
    @Throws(EditError::class, JSONException::class, ServerError::class)
    suspend fun edit(messageId: String, text: String) {
        Diagnostics.log("chat.edit", "not supported by core")
        // The default always ends by throwing EditError.Unsupported, so callers need to catch it
        // whenever the core does not override edit.
        throw EditError.Unsupported
    }

    /** Сведения о поддержке; по умолчанию их нет. */
    val support: Flow<SupportInfo?> get() = flowOf(null)

    @Throws(JSONException::class, ServerError::class)
    suspend fun report(
        messageId: String?, userId: String, reason: ReportReason, comment: String?, includeText: Boolean,
    ) {
        Diagnostics.log("chat.report", "not supported by core")
        // Like pin, unpin and setSupportAIConsent, this default throws
        // UnsupportedOperationException after logging, so every call fails on a core without
        // reporting support.
        throw UnsupportedOperationException("report: ядро не реализовало")
    }

    /**
     * These defaults come from flowOf, which emits its single value and then completes. Here that
     * means reporting is off and AI consent is unknown (null).
     */
    val reportMessageEnabled: Flow<Boolean> get() = flowOf(false)
    val supportAIConsent: Flow<Boolean?> get() = flowOf(null)
    suspend fun setSupportAIConsent() {
        Diagnostics.log("chat.setSupportAIConsent", "not supported by core")
        throw UnsupportedOperationException("setSupportAIConsent: ядро не реализовало")
    }

    /** Скачать вложение. */
    fun download(attachmentId: String) =
        Diagnostics.log("chat.download", "not supported by core")

    /** Остановить скачивание вложения. */
    fun cancelDownload(attachmentId: String): Unit =
        Diagnostics.log("chat.cancelDownload", "not supported by core")

    @Throws(JSONException::class, PinRefused::class)
    suspend fun pin(messageId: String, forBoth: Boolean) {
        Diagnostics.log("chat.pin", "not supported by core")
        // Both pin and unpin throw by default, and the pinned stream below stays empty, so a core
        // without pinning shows nothing as pinned.
        throw UnsupportedOperationException("pin: ядро не реализовало")
    }
    @Throws(JSONException::class, PinRefused::class)
    suspend fun unpin(messageId: String, forBoth: Boolean) {
        Diagnostics.log("chat.unpin", "not supported by core")
        throw UnsupportedOperationException("unpin: ядро не реализовало")
    }

    fun pinned(conversationId: String): Flow<List<Message>> = flowOf(emptyList())
}
