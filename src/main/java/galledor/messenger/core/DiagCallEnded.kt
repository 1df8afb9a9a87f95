/*
 * Holds why a diagnostic call ended: an optional reason token and optional detail text.
 */
package galledor.messenger.core

data class DiagCallEnded(val reason: String?, val detail: String? = null)
