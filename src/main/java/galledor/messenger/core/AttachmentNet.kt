/*
 * Declares the network side of attachments: upload with byte progress, downloads of a thumbnail or
 * a full file into a given file, and release by id.
 */
package galledor.messenger.core

import java.io.File

interface AttachmentNet {
    suspend fun upload(a: StoredAttachment, file: File, thumb: File?, progress: (Long) -> Unit)
    suspend fun downloadThumb(id: String, dest: File)
    suspend fun download(a: StoredAttachment, dest: File, progress: (Long) -> Unit)
    suspend fun release(id: String)
}
