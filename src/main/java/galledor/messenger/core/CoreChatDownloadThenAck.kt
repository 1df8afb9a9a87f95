/*
 * Downloads a message's thumbnails, then its full attachments one by one, and sends the ACK only
 * after every one is written. After each download it compares wipeEpoch with the epoch it was
 * started with, and if they differ it passes the result to discardLate instead of storing it. A
 * failure marks that attachment, publishes the store and returns without ACK. Cancellation resets
 * unfinished attachments to notLoaded and is rethrown. The message's downloadJobs entry is removed
 * on every exit, but only while the epoch is unchanged.
 */
package galledor.messenger.core

import kotlin.coroutines.cancellation.CancellationException

/**
 * Скачать входящие вложения, а ACK отправить только когда все они на диске.
 *
 * Ошибки скачивания не пробрасываются: вложение помечается failed (или expired),
 * ACK не шлём - сервер доставит это сообщение снова. Отмена пробрасывается дальше.
 */
internal suspend fun CoreChat.downloadThenAck(
        thumbs: List<StoredAttachment>, nt: AttachmentNet, af: AttachmentFiles,
        id: String, epoch: Int, todo: List<StoredAttachment>,
    ) {
        try {
            // Сначала предпросмотры; false от loadThumb - дальше не качаем.
            for (att in thumbs) if (!loadThumb(nt, af, id, att, epoch)) return
            for (att in todo) {
                val dest = af.localNameFor(att)
                try {
                    // A throw from checkSpace goes to the same handler as a network failure, so
                    // the attachment ends up failed.
                    checkSpace(att)
                    nt.download(att, af.file(dest)) { /* прогресс не нужен */ }
                    // эпоха сменилась - результат уже никому не нужен
                    if (wipeEpoch != epoch) { discardLate("скачивание ${short(id)}", att.id); return }
                    // An attachment is marked ready only after the epoch check passes.
                    setAtt(id, att.id) { it.copy(localName = dest, state = "ready", failure = null) }
                    publish()
                } catch (e: CancellationException) {
                    // After an epoch change the cancellation is rethrown without touching the
                    // store.
                    if (wipeEpoch != epoch) { discardLate("скачивание ${short(id)}", att.id); throw e }
                    // Недокачанные вложения возвращаются в notLoaded.
                    store.update(id) { m -> m.copy(attachments = m.attachments.map {
                        // Attachments already saved or held keep their state.
                        if (it.localName == null && !it.held) it.copy(state = "notLoaded") else it
                    }) }
                    publish()
                    CoreLog.i("ATT", "скачивание ${short(id)} остановлено — сообщение не подтверждено, сервер доставит снова")
                    throw e
                } catch (e: Exception) {
                    // Returning here skips ackIncoming at the end.
                    if (wipeEpoch != epoch) { discardLate("скачивание ${short(id)} (${e.javaClass.simpleName})", att.id); return }
                    CoreLog.e("ATT", "скачивания ${att.kind} ${short(id)}: ${e.javaClass.simpleName} ${e.message} — ACK не отправлен, сервер доставит снова")
                    // Упавшее вложение помечаем, а остальные, что ещё грузились,
                    // возвращаем в notLoaded.
                    store.update(id) { m -> m.copy(attachments = m.attachments.map {
                        when {
                            // For example, an AttachmentError.Gone gives "expired" and any other
                            // exception gives "failed".
                            it.id == att.id -> it.copy(state = if (e is AttachmentError.Gone) "expired" else "failed",
                                failure = failureOf(e))
                            // Only attachments still loading are reset, so ready or failed ones
                            // stay as they are.
                            it.localName == null && !it.held && it.state == "loading" ->
                                it.copy(state = "notLoaded")
                            else -> it
                        }
                    }) }
                    publish()
                    return
                }
            }
        } finally {
            if (wipeEpoch == epoch) downloadJobs.remove(id)
        }
        CoreLog.i("ATT", "все вложения ${short(id)} скачаны и проверены — ACK")
        // Reached only when the loop finished with no return and no exception.
        ackIncoming(id)
    }
