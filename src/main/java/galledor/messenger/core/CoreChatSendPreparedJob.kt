/*
 * Turns draft attachments into prepared ones for one message, then either fails the message or
 * passes it to trySend. Every exit removes the message's entry from prepareJobs. Every path that
 * abandons the message deletes the draft files by id. Each store change is followed by publish so
 * observers see the new state.
 */
package galledor.messenger.core

import java.util.concurrent.CancellationException
import galledor.messenger.ui.LocalFile

/**
 * Builds the prepared attachments of a message one by one, stores them on the
 * message and hands it to [trySend]. If preparing fails, the draft files are
 * deleted and the message is marked failed.
 */
internal suspend fun CoreChat.sendPreparedJob(
    drafts: List<StoredAttachment>,
    make: suspend (Int) -> StoredAttachment,
    msgId: String, kind: String, sources: List<LocalFile>?, af: AttachmentFiles,
) {
    // make(i) is called for i from 0 up to drafts.size, so built keeps the order of drafts, and
    // one failing make abandons the whole batch.
    val built = ArrayList<StoredAttachment>()
    try {
        repeat(drafts.size) { i -> built += make(i) }
    } catch (ce: CancellationException) {
        // Cancelled: delete the draft files before rethrowing.
        drafts.forEach { af.removeById(it.id) }
        prepareJobs.remove(msgId)
        throw ce
    } catch (e: Exception) {
        drafts.forEach { af.removeById(it.id) }
        prepareJobs.remove(msgId)
        CoreLog.e("ATT", "ОШИБКА подготовки $kind ${short(msgId)} (файлов ${drafts.size}): " +
            "${e.javaClass.simpleName} ${e.message}")
        // The message may already be gone. Only a message still in the store is marked failed, and
        // its sources are kept in failedSources under msgId.
        if (store.find(msgId) != null) {
            store.update(msgId) { it.copy(state = "failed", failReason = "attachment") }
            if (sources != null) failedSources[msgId] = sources
            publish()
        }
        return
    }
    prepareJobs.remove(msgId)
    if (store.find(msgId) == null) {
        // The message was removed while preparing: delete the draft files.
        drafts.forEach { af.removeById(it.id) }
        CoreLog.i("ATT", "подготовка ${short(msgId)} завершилась после отмены — файлы удалены")
        return
    }
    val oversized = built.firstOrNull { att ->
        val limit = limitBytes(att.kind) ?: return@firstOrNull false
        att.size > limit
    }
    if (oversized != null) {
        // A prepared file over the server limit fails the message instead of being uploaded.
        CoreLog.e("ATT", "${oversized.kind} после подготовки ${oversized.size} байт > предела сервера — сообщение не отправляю")
    }
    val failure = oversized?.let { "too_large" }
    // The attachments are written even when the message fails. A false result is only logged.
    if (!store.update(msgId) { it.copy(
        state = if (failure != null) "failed" else it.state,
        failReason = failure ?: it.failReason,
        attachments = built,
    ) }) {
        CoreLog.e("ATT", "подготовленные вложения ${short(msgId)} не записаны на диск — после перезапуска сообщение будет «не удалось»")
    }
    if (built.size > 1) {
        val tag = when (kind) { "photo", "video" -> "альбом"; else -> "документы" }
        CoreLog.i("ATT", "$tag: ${built.size} вложений в одном сообщении")
    }
    publish()
    if (failure == null) trySend(msgId)
}
