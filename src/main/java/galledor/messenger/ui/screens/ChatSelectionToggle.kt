/*
 * Toggles a conversation's id in the shared selection set: the id is removed if it is present and
 * added if it is absent.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import galledor.messenger.ui.Conversation

internal class ChatSelectionToggle(
    private val conversation: Conversation,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val checked = conversation.conversationId in selected.value
        // Assigning a new set, rather than mutating the old one, lets the state notice the change.
        selected.value =
            if (checked) {
                selected.value - conversation.conversationId
            } else {
                selected.value + conversation.conversationId
            }
    }
}
