/*
 * Registers an already stored attachment under a new id by renaming or copying its local file and
 * thumbnail. It then returns a copy of the record that points at the new names.
 */
package galledor.messenger.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * То же вложение под новым id: локальный файл и превью переносятся (move) или копируются,
 * без повторного сжатия.
 */
private fun AttachmentFiles.take(move: Boolean, name: String?, newName: String): String? {
    // Returns null when there is no name or no file, and the caller decides whether that is fatal.
    // The thumbnail may be missing; the main file may not.
    val src = name?.let { file(it) }?.takeIf { it.exists() } ?: return null
    val dst = file(newName)
    if (move) {
        // A failed rename raises Unreadable. A copy overwrites any existing target.
        if (!src.renameTo(dst)) throw AttachmentError.Unreadable("файл вложения не перенесён")
    } else src.copyTo(dst, overwrite = true)
    return newName
}

suspend fun AttachmentFiles.reuse(a: StoredAttachment, newId: String, move: Boolean): StoredAttachment =
    withContext(Dispatchers.IO) {
        val localName = a.localName
            ?: throw AttachmentError.Unreadable("вложение не скачано")
        // The new name keeps everything after the first dot, or "bin" if there is no dot. For
        // example, localName "a.b.mp4" with id "n" gives "n.b.mp4".
        val newLocal = take(move, localName, newId + "." + localName.substringAfter('.', "bin"))
            ?: throw AttachmentError.Unreadable("файла вложения нет на телефоне")
        // A missing thumbnail yields a null thumbName without an error.
        val newThumb = take(move, a.thumbName, "$newId.thumb.jpg")

        // новый id, новые файлы и состояние "ready"; четыре флага сбрасываются в false, остальное — как было
        a.copy(
            id = newId, localName = newLocal, thumbName = newThumb, uploaded = false, state = "ready",
            held = false, released = false, hasThumb = false,
        )
    }
