/*
 * Click handler for a forward target: uses the target's known conversation id, or otherwise asks
 * the chat store for one with the peer, then passes it to onPick.
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.Stores

/**
 * Row click. Picks the target's conversation, resolving it from the peer when
 * the target has none yet.
 */
internal class ForwardPickerConversationClick(
    private val onPick: (convId: String) -> Unit,
    private val target: ForwardPickerTarget,
    private val stores: Stores,
) : () -> Unit {
    override operator fun invoke() {
        // The store lookup runs only when conversationId is null, and its result is not stored
        // back into the target.
        val conversationId = target.conversationId
                            ?: stores.chat.conversationWith(target.peer.userId)
        onPick(conversationId)
    }
}
