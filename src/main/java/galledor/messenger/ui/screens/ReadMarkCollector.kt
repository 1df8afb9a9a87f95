/*
 * Turns each list of visible item keys into at most one read mark. It picks the visible incoming
 * message with the smallest row index, then compares its position in messages with that of the
 * stored last-read id.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import galledor.messenger.ui.Message
import galledor.messenger.ui.Stores

// Помечает прочитанным самое верхнее по индексу видимое входящее сообщение,
// если оно новее последнего отмеченного.
class ReadMarkCollector(
    private val messages: List<Message>,
    private val stores: Stores,
    private val conversationId: String,
    private val rowIdx: HashMap<String, Int>,
    private val rows: List<ChatRow>,
    private val lastReadId: MutableState<String?>,
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        val visible = value
        // Non-string keys and keys missing from rowIdx are dropped.
        val vidx = visible.mapNotNull { (it as? String)?.let { id -> rowIdx[id] } }
        val ids = vidx.mapNotNull { ix ->
            val m = when (val r = rows[ix]) { is ChatRow.Msg -> r.m; is ChatRow.Missed -> r.m; else -> null }
            // Only Msg and Missed rows carry a message; other row kinds and messages sent by me
            // are skipped.
            if (m == null || m.fromMe) null else ix to m
        }
        // Without any visible incoming message, nothing is marked. Row indices 7 and 3 pick row 3.
        val (_, bottomMsg) = ids.minByOrNull { it.first } ?: return
        val rank = messages.indexOfFirst { it.messageId == bottomMsg.messageId }
        // This is -1 when nothing is stored or the stored id is gone from messages, so any found
        // message counts as newer.
        val lastRead = lastReadId.value?.let { lr -> messages.indexOfFirst { it.messageId == lr } } ?: -1
        // Отмечаем только продвижение дальше уже прочитанного.
        if (rank > lastRead) {
            // Local state is set before the suspend store call.
            lastReadId.value = bottomMsg.messageId
            stores.chat.markRead(conversationId, bottomMsg.messageId)
        }
    }
}
