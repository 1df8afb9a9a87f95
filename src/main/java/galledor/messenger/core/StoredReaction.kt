/*
 * Records one reaction: its emoji, the reacting user's id, and a time.
 */
package galledor.messenger.core

data class StoredReaction(val emoji: String, val userId: String, val at: Long)
