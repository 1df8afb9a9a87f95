package galledor.messenger.ui.screens

import galledor.messenger.ui.PeerRef

/**
 * A single forward destination row — either an existing chat (conversationId
 * known) or a contact we have no open chat with yet (conversationId resolved
 * lazily at pick time).
 */
internal data class ForwardPickerTarget(
    val key: String,
    val peer: PeerRef,
    val conversationId: String?,
)
