/*
 * Downloads one attachment on demand into a local file, sharing the heldJobs and progress maps and
 * the wipeEpoch counter with the rest of CoreChat. Every exit path first checks that the epoch
 * captured at launch still matches. It then clears the attachment from heldJobs and progress,
 * writes the new state with setAtt and calls publish, so observers see one consistent change.
 */
package galledor.messenger.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Скачивание вложения по нажатию: проверка места, загрузка с прогрессом, затем запись итогового
 *  состояния вложения. Если за время загрузки сменилась [CoreChat.wipeEpoch] (была зачистка),
 *  результат отбрасывается через [discardLate].
 */
internal suspend fun CoreChat.downloadHeldJob(
    files: AttachmentFiles, att: StoredAttachment, attNet: AttachmentNet,
    epoch: Int, aId: String, mid: String
) {
    val localName = files.localNameFor(att)
    try {
        checkSpace(att)
        attNet.download(att, files.file(localName)) { bytes ->
            // Прогресс публикуем, только пока задача ещё числится в heldJobs.
            scope.launch { if (aId in heldJobs) progressed(aId, bytes) }
        }
        // The epoch is checked only after the transfer finishes, so a wipe during the download
        // leaves the attachment state untouched.
        if (wipeEpoch != epoch) {
            discardLate("скачивание по нажатию ${short(aId)}", aId); return
        }
        // Removing the id first means progress callbacks that are still queued find it absent and
        // stop publishing.
        heldJobs.remove(aId)
        progress.remove(aId)
        setAtt(mid, aId) { it.copy(state = "ready", localName = localName, failure = null) }
        publish()
        CoreLog.i("ATT", "по нажатию ${short(aId)} скачано и проверено")
        releaseHeld(attNet, aId, mid)
    } catch (cancel: CancellationException) {
        // A cancellation caused by a wipe is still rethrown so the coroutine ends, but no state is
        // reset.
        if (wipeEpoch != epoch) {
            discardLate("скачивание по нажатию ${short(aId)}", aId); throw cancel
        }
        // Отмена: вложение возвращается в состояние «не загружено», отмена пробрасывается дальше.
        heldJobs.remove(aId)
        progress.remove(aId)
        setAtt(mid, aId) { it.copy(state = "notLoaded") }
        publish()
        CoreLog.i("ATT", "по нажатию ${short(aId)} — отменено человеком")
        throw cancel
    } catch (e: Exception) {
        if (wipeEpoch != epoch) {
            discardLate("скачивание по нажатию ${short(aId)} (${e.javaClass.simpleName})", aId); return
        }
        // 410 — файла на сервере больше нет: помечаем «expired» без причины; иначе «failed» с причиной.
        val content = e is AttachmentError.Gone
        heldJobs.remove(aId)
        progress.remove(aId)
        setAtt(mid, aId) { it.copy(
            state = if (content) "expired" else "failed",
            failure = if (content) null else failureOf(e)) }
        publish()
        if (content) CoreLog.e("ATT", "по нажатию ${short(aId)}: на сервере больше нет (410) — «файл недоступен»")
        else CoreLog.e("ATT", "скачивания по нажатию ${short(aId)}: ${e.javaClass.simpleName} ${e.message}")
    }
}
