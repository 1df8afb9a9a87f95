/*
 * Semantics block that sets the node's content description, the text accessibility services read
 * out, to what L.t returns for the peer.call key.
 */
package galledor.messenger.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import galledor.messenger.ui.L

internal object ContactsCallDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = L.t("peer.call")
    }
}
