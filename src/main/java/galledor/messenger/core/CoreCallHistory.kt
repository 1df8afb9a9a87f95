/*
 * Keeps a persistent list of call records in calls.json and publishes them to the UI as a flow.
 * Completed calls come in through add and missed ones through addMissed. Both pass through put,
 * which replaces any record with the same callId, sorts newest first, saves and then publishes.
 * Deleting records and marking them seen also save before they publish. Stored records keep only
 * the peer id, and the name, colour, phone and contact status are looked up from names on every
 * publish, which also runs each time names.version emits. If loading fails, the unreadable flag
 * blocks every save until wipe.
 */
package galledor.messenger.core

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import galledor.messenger.ui.CallDirection
import galledor.messenger.ui.CallEndReason
import galledor.messenger.ui.CallHistoryPort
import galledor.messenger.ui.CallRecord
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.PeerRef

/**
 * История звонков. Завершённые звонки приходят в [add], пропущенные
 * с бэка — в [addMissed] с дедупом по callId. calls.json хранит сырые
 * факты (peer-id + startedAt + duration) без имён: имя берётся при отдаче,
 * поэтому переименование в книге обновляет уже сохранённые звонки.
 */
class CoreCallHistory(
    dir: File,
    private val names: Names,
    private val scope: CoroutineScope,
) : CallHistoryPort {

    private val file = AtomicFile(File(dir, "calls.json"))
    /**
     * This list is the single source of truth and is kept sorted by startedAt, newest first. Every
     * change must end with save() and publish(), or the file and the UI fall out of step with
     * memory.
     */
    private val recs = ArrayList<Rec>()
    private val _records = MutableStateFlow<List<CallRecord>>(emptyList())
    override val records: Flow<List<CallRecord>> = _records
    /** calls.json не прочитан при запуске: НЕ перезаписываем (save() no-op),
     *  чтобы не потерять накопленную историю. Сбрасывается в [wipe]. */
    private var unreadable = false

    init {
        // A failed mkdirs is only logged. load then finds no file, and later writes fail at
        // startWrite and are logged there.
        if (!dir.isDirectory && !dir.mkdirs())
            CoreLog.e("CALL", "папка истории звонков не создана")
        load()
        // переименование в книге — мгновенно перечитываем отображение
        scope.launch { names.version.collect { publish() } }
    }

    /** Записать ЗАВЕРШЁННЫЙ звонок. [peer] — собеседник, под чьим id
     *  хранится запись; звонки с id на «local-» не записываются. */
    fun add(
        c: CallInfo,
        outgoing: Boolean,
        connectedAt: Long?,
        endedAt: Long,
        peer: PeerRef,
    ) {
        // Calls whose id starts with "local-" are dropped before any record is built, so nothing
        // is saved or published for them.
        if (c.id.startsWith("local-")) return
        // startedAt falls back from createdAt to connectedAt to endedAt. durationSec is null when
        // the call never connected, and that null is what later marks the record as missed. For
        // example, connectedAt 1000 and endedAt 61500 give 60.5 s.
        put(
            Rec(
                callId = c.id,
                peer = peer.userId,
                outgoing = outgoing,
                video = c.mediaType == "video",
                reason = c.reason ?: "failed",
                startedAt = c.createdAt ?: connectedAt ?: endedAt,
                durationSec = connectedAt?.let { (endedAt - it) / 1000.0 },
                missedCleared = false,
                detail = c.endDetail,
            )
        )
    }

    /** Пропущенный звонок — по дедупу callId. */
    fun addMissed(callId: String, peer: String, video: Boolean, at: Long, reason: String?) {
        // Unlike put, an existing callId makes this a no-op rather than a replacement, so a missed
        // event never overwrites a record already stored.
        if (recs.any { it.callId == callId }) return
        // The positional arguments are outgoing = false, durationSec = null and missedCleared =
        // false. detail keeps its default of null.
        put(Rec(callId, peer, false, video, reason ?: "no_answer", at, null, false))
    }

    /** Общая вставка: заменить запись с тем же callId, новые наверху, сохранить. */
    private fun put(r: Rec) {
        recs.removeAll { it.callId == r.callId }
        recs.add(r)
        // The sort is stable. A new record with the same startedAt as an existing one therefore
        // stays below it, because it was appended last.
        if (recs.size > 1) recs.sortByDescending { it.startedAt }  // новые наверху
        save()
        publish()
        // The duration part is left out when durationSec is null.
        CoreLog.i("CALL", "история: ${if (r.outgoing) "исходящий" else "входящий"} ${r.reason}${r.durationSec?.let { String.format(" %.0f с", it) } ?: ""}")
    }

    /** Очистка истории. */
    override fun clear() {
        recs.clear()
        save()
        publish()
        CoreLog.i("CALL", "история звонков очищена")
    }

    /** Убрать из истории записи с данными callId. */
    override fun delete(callIds: List<String>) {
        // The log counts the ids that were requested, not the records actually removed.
        recs.removeAll { it.callId in callIds }
        save()
        publish()
        CoreLog.i("CALL", "из истории удалено ${callIds.size}")
    }

    /** Все пропущенные помечаются просмотренными (missedCleared);
     *  сами записи остаются в списке. */
    override fun missedCallsSeen() {
        // "Missed" here means any incoming record without a duration. The early return skips the
        // write and the republish when there is nothing left to mark.
        if (recs.none { !it.outgoing && it.durationSec == null && !it.missedCleared }) return
        for (i in recs.indices) {
            val r = recs[i]
            if (!r.outgoing && r.durationSec == null) recs[i] = r.copy(missedCleared = true)
        }
        save()
        publish()
    }

    /** Пропущенные от [peer] помечаются просмотренными. */
    fun missedSeenFrom(peer: String) {
        // This uses the same rule as missedCallsSeen, restricted to a single peer id.
        if (recs.none { it.peer == peer && !it.outgoing && it.durationSec == null && !it.missedCleared }) return
        for (i in recs.indices) {
            val r = recs[i]
            if (r.peer == peer && !r.outgoing && r.durationSec == null) recs[i] = r.copy(missedCleared = true)
        }
        save()
        publish()
        CoreLog.i("CALL", "пропущенные ${peer.take(8)} отработаны — переписка прочитана (ADR-108)")
    }

    /** Затереть историю звонков: файл удаляется ЦЕЛИКОМ, флаг
     *  unreadable сбрасывается. */
    fun wipe() {
        recs.clear()
        // With recs empty and unreadable reset, the next put writes a fresh file again.
        file.delete()
        unreadable = false
        publish()
        CoreLog.i("CALL", "история звонков стёрта")
    }

    /** Проекция сырого факта в облик для UI. Имя и флаги берутся из книги
     *  на момент отдачи, а не на миг звонка. */
    private fun publish() {
        // inAddressBook is true exactly when bookName is non-null. A missing profileName becomes "",
        // and an unknown reason string maps to FAILED.
        _records.value = recs.map { r ->
            CallRecord(
                callId = r.callId,
                peer = PeerRef(
                    userId = r.peer,
                    profileName = names.profileName(r.peer) ?: "",
                    bookName = names.bookName(r.peer),
                    nameColor = names.peerColor(r.peer),
                    phoneE164 = names.phone(r.peer),
                    inAddressBook = names.bookName(r.peer) != null,
                ),
                direction = if (r.outgoing) CallDirection.OUTGOING else CallDirection.INCOMING,
                mediaType = if (r.video) MediaType.VIDEO else MediaType.AUDIO,
                reason = CoreChat.callEndReason(r.reason) ?: CallEndReason.FAILED,
                startedAt = Date(r.startedAt),
                durationSec = r.durationSec,
                missedCleared = r.missedCleared,
                endDetail = CoreCall.endDetailOf(r.detail),
            )
        }
    }

    private fun load() {
        // Having no file is a normal first start. recs stays empty, and publish is not needed
        // because the flow already starts empty.
        if (!file.baseFile.exists()) return
        try {
            // A missing callId or peer makes getString throw, which sends the whole file to the
            // catch. The other fields fall back to defaults: reason "failed", startedAt 0, and
            // false for the flags.
            val j = JSONArray(String(file.readFully(), Charsets.UTF_8))
            for (i in 0 until j.length()) {
                val o = j.getJSONObject(i)
                recs += Rec(
                    callId = o.getString("callId"),
                    peer = o.getString("peer"),
                    outgoing = o.optBoolean("outgoing"),
                    video = o.optBoolean("video"),
                    reason = o.optString("reason", "failed"),
                    startedAt = o.optLong("startedAt"),
                    durationSec = o.takeIf { it.has("durationSec") }?.getDouble("durationSec"),
                    missedCleared = o.optBoolean("missedCleared"),
                    detail = o.optString("detail").takeIf { it.isNotEmpty() },
                )
            }
            // Records keep their order from the file and are not re-sorted; this relies on save
            // having written them newest first.
            publish()
        } catch (e: Exception) {
            // Испорчена ≠ отсутствует: НЕ стираем файл. Новые записи живут
            // только в памяти, save() перезаписи не даст.
            unreadable = true
            // Any records parsed before the failure are discarded, so memory holds only calls
            // added in this session.
            recs.clear()
            CoreLog.e("CALL", "calls.json не прочитан (${e.javaClass.simpleName}) — файл НЕ будет перезаписан, новые звонки — только в памяти")
        }
    }

    private fun save() {
        if (unreadable) {
            CoreLog.e("CALL", "ОТКАЗ записи calls.json: файл не прочитан при запуске")
            return
        }
        val j = JSONArray()
        for (r in recs) {
            val o = JSONObject()
                .put("callId", r.callId).put("peer", r.peer)
                .put("outgoing", r.outgoing).put("video", r.video)
                .put("reason", r.reason).put("startedAt", r.startedAt)
                .put("missedCleared", r.missedCleared)
            // Null fields are omitted rather than written as JSON null, because load treats the
            // absence of the key as null.
            r.durationSec?.let { o.put("durationSec", it) }
            r.detail?.let { o.put("detail", it) }
            j.put(o)
        }
        // AtomicFile: при сбое записи прежний calls.json остаётся цел.
        val out = try {
            file.startWrite()
        } catch (e: IOException) {
            CoreLog.e("CALL", "calls.json не записан: ${e.message}")
            return
        }
        try {
            out.write(j.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (e: IOException) {
            // failWrite discards the partial output, and the earlier calls.json stays the one that
            // is read.
            file.failWrite(out)
            CoreLog.e("CALL", "calls.json не записан: ${e.message}")
        }
    }

    /**
     * A raw stored record: peer is a user id only, reason is the backend reason string, and
     * startedAt is epoch milliseconds.
     */
    private data class Rec(
        val callId: String,
        val peer: String,
        val outgoing: Boolean,
        val video: Boolean,
        val reason: String,
        val startedAt: Long,
        val durationSec: Double?,
        val missedCleared: Boolean,
        val detail: String? = null,   // CallInfo.endDetail; null — нет
    )
}
