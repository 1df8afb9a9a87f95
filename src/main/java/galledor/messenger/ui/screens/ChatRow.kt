/*
 * Models each kind of chat-feed row as a subtype that supplies a display key and the message ids
 * the row covers.
 */
package galledor.messenger.ui.screens

import java.util.Date
import galledor.messenger.ui.Message

/**
 * Строка ленты чата: сообщение, уведомление, пропущенные или разделитель дня.
 */
sealed class ChatRow {
    /**
     * Derived from the row's content; Missed adds a "missed-" prefix, so its key differs from a
     * Msg or Notice key for the same message.
     */
    abstract val key: String
    /**
     * A Day row covers no messages, a Msg or Notice row covers exactly one, and a Missed row
     * covers its whole group.
     */
    abstract val ids: List<String>

    data class Day(val day: Int, val date: Date) : ChatRow() {
        override val key = "day$day"
        override val ids = emptyList<String>()
    }

    /**
     * tail defaults to true when it is not given.
     */
    data class Msg(val m: Message, val tail: Boolean = true) : ChatRow() {
        override val key = m.messageId
        override val ids = listOf(m.messageId)
    }

    data class Notice(val m: Message) : ChatRow() {
        override val key = m.messageId
        override val ids = listOf(m.messageId)
    }

    // Пропущенные сообщения, свёрнутые в одну строку; ids — все сообщения группы
    data class Missed(val m: Message, val count: Int, override val ids: List<String>) : ChatRow() {
        override val key = "missed-${m.messageId}"
    }
}
