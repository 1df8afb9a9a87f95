/*
 * Immutable record of one call: both party ids, media type, state with optional reason, and a
 * version number.
 */
package galledor.messenger.core

data class CallInfo(
    val id: String,
    val state: String,
    val reason: String?,
    val version: Int,
    val callerId: String,
    val calleeId: String,
    val mediaType: String,
    val createdAt: Long?,
    val detail: String? = null,
    val endDetail: String? = null,
)
