/*
 * Builds one feed snapshot from raw messages: sorted oldest-first by sentAt, turned into rows,
 * then reversed so index 0 is the newest row. Maps from row key and message id to row index let
 * callers find positions without scanning.
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.Message

/** Отсортированные по sentAt сообщения, строки ленты и индексы к ним. */
class FeedData(
    val sorted: List<Message>,
    val rows: List<ChatRow>,          // newest-first
    val rowIdx: HashMap<String, Int>, // ключ строки → индекс
    val idRow: HashMap<String, Int>,  // messageId → индекс строки
    val byId: Map<String, Message>,   // messageId → сообщение
) {
    companion object {
        fun build(messages: List<Message>): FeedData {
            val t = System.nanoTime()
            val sorted = messages.sortedBy { it.sentAt }
            val rows = chatRows(sorted).asReversed()
            val rowIdx = HashMap<String, Int>(rows.size * 2)
            val idRow = HashMap<String, Int>(rows.size * 2)
            for ((i, r) in rows.withIndex()) {
                rowIdx[r.key] = i
                // A row covering several messages maps each of its ids to the same index.
                for (id in r.ids) idRow[id] = i
            }
            val byId = sorted.associateBy { it.messageId }
            FeedProbe.prepDone(messages.size, t)
            return FeedData(sorted, rows, rowIdx, idRow, byId)
        }
    }
}
