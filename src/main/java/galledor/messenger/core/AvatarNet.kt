/*
 * Declares suspend network calls that upload, download and remove avatars.
 */
package galledor.messenger.core

/** Сетевые операции с аватарами. */
interface AvatarNet {
    suspend fun upload(jpeg: ByteArray): Long

    suspend fun download(user: String): ByteArray?

    suspend fun remove()
}
