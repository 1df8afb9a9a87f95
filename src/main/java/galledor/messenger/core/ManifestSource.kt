/*
 * Single-method hook returning manifest text, usable as a lambda.
 */
package galledor.messenger.core

/** Fetches the raw manifest text at [url]. */
fun interface ManifestSource {
    suspend fun fetch(url: String): String
}
