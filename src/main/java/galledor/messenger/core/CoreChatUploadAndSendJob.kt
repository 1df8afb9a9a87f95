/*
 * Uploads a message's pending attachments in order, marking each one uploaded on the stored
 * message, then requeues the message and sends it. A missing local file or a final upload error
 * marks the message failed. A retryable error sets it back to queued_local and schedules a retry.
 * The uploadJobs entry is cleared in finally.
 */
package galledor.messenger.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal suspend fun CoreChat.uploadAndSendJob(
    pending: List<StoredAttachment>,
    af: AttachmentFiles,
    id: String,
    nt: AttachmentNet,
) {
    try {
        for (att in pending) {
            val file = att.localName?.let { af.file(it) }?.takeIf { it.exists() }
            if (file == null) {
                CoreLog.e("ATT", "${short(id)}: файла вложения нет на телефоне — «не удалось»")
                store.update(id) { it.copy(state = "failed", failReason = "attachment") }; publish()
                return
            }
            try {
                val thumb = att.thumbName?.let { af.file(it) }
                // Progress callbacks are relaunched on scope and dropped once this message's
                // uploadJobs entry is gone.
                nt.upload(att, file, thumb) { uploaded -> scope.launch { if (uploadJobs.containsKey(id)) progressed(att.id, uploaded) } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                progress.remove(att.id)
                // A non-null result supplies failReason and failRetryAt for a final failure. A null
                // result requeues the message.
                val failure = CoreChat.uploadFailure(e)
                CoreLog.e("ATT", "ОШИБКА загрузки ${att.kind} ${short(id)}: ${e.javaClass.simpleName} ${e.message}")
                store.update(id) { it.copy(
                    state = if (failure != null) "failed" else "queued_local",
                    failReason = failure?.first,
                    failRetryAt = failure?.second,
                ) }
                publish()
                if (failure != null) CoreLog.e("ATT", "${short(id)}: не удалось — ${failure.first}")
                else scheduleRetry()
                return
            }
            progress.remove(att.id)
            store.update(id) { m -> m.copy(attachments = m.attachments.map { if (it.id == att.id) it.copy(uploaded = true) else it }) }
            CoreLog.i("ATT", "загружено ${att.kind} ${att.size} байт")
        }
    } finally {
        // The job entry is cleared on every exit, including cancellation and errors.
        uploadJobs.remove(id)
    }
    // success
    store.update(id) { it.copy(state = "queued_local") }
    trySend(id)
}
