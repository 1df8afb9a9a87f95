/*
 * Holds one chat list row: peer, last message, unread count, mute flag and unsent draft.
 */
package galledor.messenger.ui

data class Conversation(
    val conversationId: String,
    val peer: PeerRef,
    val lastMessage: Message? = null,
    val unread: Int = 0,
    val muted: Boolean = false,
    /** Unsent drafted text. */
    val draft: String? = null,
)
