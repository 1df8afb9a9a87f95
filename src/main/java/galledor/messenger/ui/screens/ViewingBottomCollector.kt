/*
 * Forwards each boolean from a flow, inverted, to the chat store for one conversation.
 */
package galledor.messenger.ui.screens

import kotlinx.coroutines.flow.FlowCollector
import galledor.messenger.ui.Stores

// Передаёт в стор чата признак «у низа» — инверсию полученного значения.
class ViewingBottomCollector(
    private val stores: Stores,
    private val conversationId: String,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Every emission goes through, repeats included. For example, true becomes
        // setViewingAtBottom(false, conversationId).
        stores.chat.setViewingAtBottom(!value, conversationId)
    }
}
