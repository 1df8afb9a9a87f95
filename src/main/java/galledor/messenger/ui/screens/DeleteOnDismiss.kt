/*
 * Only an EndToStart value marks the conversation in toDelete. Every value, EndToStart included,
 * is answered with false, so no value change is ever confirmed here.
 */
package galledor.messenger.ui.screens

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState
import galledor.messenger.ui.Conversation

internal class DeleteOnDismiss(
    private val conversation: Conversation,
    private val toDelete: MutableState<Conversation?>,
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(v: SwipeToDismissBoxValue): Boolean {
        if (v == SwipeToDismissBoxValue.EndToStart) toDelete.value = conversation
        return false
    }
}
