/*
 * Immutable attachment metadata; changes are made with copy, and equality compares every field.
 */
package galledor.messenger.core

/**
 * Only id, kind, mime, size and checksum lack defaults; the rest start as null, false or "ready".
 */
data class StoredAttachment(
    val id: String,
    val kind: String,
    val mime: String,
    val size: Long,
    val checksum: String,
    val fileName: String? = null,
    val durationMs: Long? = null,
    val pixelW: Int? = null,
    val pixelH: Int? = null,
    val localName: String? = null,
    val thumbName: String? = null,
    val uploaded: Boolean = false,
    val state: String = "ready",
    val held: Boolean = false,
    val released: Boolean = false,
    val hasThumb: Boolean = false,
    val failure: String? = null,
    val listened: Boolean? = null,
)
