/*
 * Describes one stored message as an immutable value, with its reactions and attachments nested as
 * lists of their own stored types.
 */
package galledor.messenger.core

/**
 * Only the first seven properties are required; the rest default to null, false or an empty list,
 * and copy makes changed versions.
 */
data class StoredMessage(
    val id: String,
    val peer: String,
    val fromMe: Boolean,
    val kind: String,
    val text: String?,
    val sentAt: Long,
    val state: String,
    val replyTo: String? = null,
    val forwarded: Boolean = false,
    val failReason: String? = null,
    val contact: Map<String, String>? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val locationLabel: String? = null,
    val editedAt: Long? = null,
    val call: Map<String, String>? = null,
    val reactions: List<StoredReaction> = emptyList(),
    val supportFrom: Map<String, String>? = null,
    val pinned: Boolean = false,
    val pinnedAt: Long? = null,
    val pinScope: String? = null,
    val pinChangedAt: Long? = null,
    val pinAction: String? = null,
    val pinBy: String? = null,
    val attachments: List<StoredAttachment> = emptyList(),
    val failRetryAt: Long? = null
)
