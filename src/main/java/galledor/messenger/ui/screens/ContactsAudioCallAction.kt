/*
 * Tap handler that logs a contacts call tap to Diagnostics, then starts an audio call to the
 * peer's userId through stores.
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

internal class ContactsAudioCallAction(
    private val stores: Stores,
    private val peer: PeerRef,
) : () -> Unit {
    override fun invoke() {
        Diagnostics.log("contacts.tap", "call")
        stores.startCall(peer.userId, MediaType.AUDIO)
    }
}
