/*
 * Keeps a per-device record of call IDs marked as answered, ended or dismissed, each stamped with
 * the clock time of the mark. The records sit in an insertion-ordered map, and every public call
 * first prunes it against the TTL. When a file is given, the map is loaded once at construction,
 * and the whole map is rewritten through AtomicFile after each mark. Without a file the marks live
 * only in memory.
 */
package galledor.messenger.core

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Служебные пометки звонков, которые живут ТОЛЬКО на этом устройстве.
 *
 * Две пометки в файле:
 *  - ended_here  («уже не актуален: звонок завершён или отклонён»);
 *  - accepted    («принят здесь»).
 *
 * Хранение — собственный файл (если задан); записи старше TTL вычищаются.
 */
class RecentCalls(
    private val ttlMs: Long,
    private val file: File? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * On disk ENDED and DISMISSED are both written as ended_here and read back as ENDED, so the
     * difference between them lasts only within the process.
     */
    enum class Kind {
        /** звонок завершён на этом устройстве */
        ENDED,
        /** звонок отклонён на этом устройстве */
        DISMISSED,
        /** принят здесь */
        ANSWERED }

    /**
     * Maps a call ID to the mark time in epoch ms from clock and the kind. Re-marking an ID
     * updates the value but keeps the ID's original position in iteration order.
     */
    private val map = LinkedHashMap<String, Pair<Long, Kind>>()
    private val atomic = file?.let { AtomicFile(it) }

    init { load() }

    /** «уже не актуален на этом устройстве» затирает прежнее «принят здесь»
     *  (завершённый/отклонённый звонок принятым в этом же месте быть не может),
     *  а не наоборот. */
    fun mark(id: String, kind: Kind) {
        val now = clock()
        prune(now)
        // A missing previous kind makes the check false, so a first ANSWERED is stored. An
        // ANSWERED after ENDED or DISMISSED returns without storing or saving.
        if (kind == Kind.ANSWERED && map[id]?.second.let { it == Kind.ENDED || it == Kind.DISMISSED }) return
        map[id] = now to kind
        save()
    }
    fun kind(id: String): Kind? {
        prune(clock()); return map[id]?.second }
    fun endedOrDismissed(id: String): Boolean {
        val k = kind(id); return k == Kind.ENDED || k == Kind.DISMISSED }
    /** самая свежая «уже не актуальная на этом устройстве»
     *  для выбора «последнего звонка» */
    fun latestEndedOrDismissed(): String? {
        // Skips ANSWERED entries and returns the ID with the largest mark time, or null when none
        // remain after pruning.
        prune(clock()); return map.entries.filter { it.value.second != Kind.ANSWERED }.maxByOrNull { it.value.first }?.key }

    /**
     * Clears memory and deletes the file directly, without going through save.
     */
    fun wipe() { map.clear(); atomic?.delete() }

    /**
     * Drops entries more than ttlMs in the past or in the future. With ttlMs 60000 and now 100000,
     * marks at 30000 and 170000 both go, while 40000 stays. Pruning itself does not save, so
     * expired rows leave the file only on the next mark.
     */
    private fun prune(now: Long) {
        // запись из «будущего» (перевод часов, сброс RTC) — по нынешним часам неотличима
        // от свежей; без нижней границы она жила бы вечно
        map.entries.removeAll { now - it.value.first > ttlMs || now < it.value.first - ttlMs }
    }

    private fun load() {
        if (atomic == null || !atomic.baseFile.exists()) return
        // повреждённый файл не роняет работу: карта остаётся пустой, причина — в лог
        try {
        val a = JSONArray(String(atomic.readFully(), Charsets.UTF_8))
        // битые строки не теряются молча: их число уходит в лог
        var bad = 0
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i)
            // A row counts as bad if it is not an object, has an unknown mark, an unparseable time
            // or an empty call_id. A repeated call_id keeps the later row.
            val k = kindWire(o?.optString("mark")); val t = parseTime(o?.optString("marked_at"))
            val id = o?.optString("call_id").orEmpty()
            if (k != null && t != null && id.isNotEmpty()) map[id] = t to k else bad++
        }
        if (bad > 0) CoreLog.e("CALL", "недавние вызовы: $bad строк(и) не прочитаны (порча) — пропущены")
        prune(clock())
        } catch (e: Exception) {
            // Rows read before the failure are discarded too, so a partly read file never leaves
            // partial state.
            map.clear()
            CoreLog.e("CALL", "недавние вызовы не прочитаны (${e.javaClass.simpleName}) — память только в процессе до следующей записи")
        }
    }
    private fun save() {
        // Without a file nothing is written. Otherwise the whole map is serialized in iteration
        // order on every call.
        val atomic = atomic ?: return
        val arr = JSONArray()
        for ((id, tk) in map) arr.put(JSONObject().put("call_id", id)
            .put("marked_at", markedAt(tk.first))
            .put("mark", if (tk.second == Kind.ANSWERED) "accepted" else "ended_here"))
        // ошибка записи наружу не пробрасывается — только в лог
        val stream = try { atomic.startWrite() } catch (e: IOException) {
            CoreLog.e("CALL", "недавние вызовы не записаны: ${e.message}"); return
        }
        try { stream.write(arr.toString().toByteArray(Charsets.UTF_8)); atomic.finishWrite(stream) }
        catch (e: IOException) {
            atomic.failWrite(stream)  // файл остаётся в ПРЕЖНЕМ состоянии, как в AtomicFile
            CoreLog.e("CALL", "недавние вызовы не записаны: ${e.message}")   }
    }
    private fun kindWire(s: String?): Kind? = when (s) {
        "ended_here" -> Kind.ENDED;  "accepted" -> Kind.ANSWERED;  else -> null  }
    companion object {
        /**
         * Formats epoch milliseconds in UTC with millisecond precision and a literal trailing Z.
         */
        private val MARKED_AT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        fun markedAt(ms: Long): String = MARKED_AT.format(Instant.ofEpochMilli(ms))
    }
}
