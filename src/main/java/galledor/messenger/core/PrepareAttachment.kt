/*
 * Turns a file picked on the device into a stored attachment on the IO dispatcher. It resolves the
 * source and the display name, then sends photos to preparePhoto and every other kind to
 * prepareOther.
 */
package galledor.messenger.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import galledor.messenger.ui.LocalFile

/**
 * Выбор на устройстве → вложение, готовое к отправке: фото готовит preparePhoto, остальное — prepareOther.
 */
suspend fun AttachmentFiles.prepare(f: LocalFile, id: String): StoredAttachment = withContext(Dispatchers.IO) {
    // The kind is the lowercased enum name, so only a kind named PHOTO takes the photo branch.
    val kind = f.kind.name.lowercase()
    val src = source(f)
    try {
        val name = displayName(f, src)
        if (kind == "photo") preparePhoto(src, name, id, f.original)
        else prepareOther(src, name, kind, id, f)
    } catch (e: OutOfMemoryError) {
        // нехватка памяти при подготовке — понятной ошибкой вложения
        throw AttachmentError.Unreadable("не хватило памяти для $kind (${e.message})")
    }
}
