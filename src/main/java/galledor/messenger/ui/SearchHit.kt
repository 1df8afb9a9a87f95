package galledor.messenger.ui

import java.util.Date

// одна находка поиска: чат, сообщение (может отсутствовать), фрагмент текста и время.
data class SearchHit(
    val conversationId: String,
    val messageId: String?,
    val snippet: String,
    val sentAt: Date? = null,
)
