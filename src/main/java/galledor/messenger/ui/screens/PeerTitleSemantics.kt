/*
 * A single shared object that sets the node's content description to L.t("peer.title").
 */
package galledor.messenger.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import galledor.messenger.ui.L

internal object PeerTitleSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(v: SemanticsPropertyReceiver) {
        v.contentDescription = L.t("peer.title")
    }
}
