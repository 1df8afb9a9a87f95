/*
 * Immutable per-peer conversation record; only peer and updatedAt must be given, the others
 * default to zero, false or null.
 */
package galledor.messenger.core

data class StoredConversation(
    val peer: String,
    val unread: Int = 0,
    val muted: Boolean = false,
    val draft: String? = null,
    val updatedAt: Long,
)
