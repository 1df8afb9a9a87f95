/*
 * Semantics block for a forward target that sets the node's content description to the peer's
 * display name, so accessibility services announce the row by that name.
 */
package galledor.messenger.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Target semantics: the peer's display name as content description.
 */
internal class ForwardPickerPeerDescription(
    private val target: ForwardPickerTarget,
) : (SemanticsPropertyReceiver) -> Unit {
    override operator fun invoke(receiver: SemanticsPropertyReceiver) {
        val peer = target.peer
        receiver.contentDescription = peer.displayName
    }
}
