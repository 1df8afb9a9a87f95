/*
 * Keeps a bounded first-in, first-out queue of call summaries as JSON objects, mirrored to a JSON
 * array file in dir so they survive restarts and are posted once the server is reachable. add
 * drops duplicates by call id and role, evicts the oldest past MAX, saves, then calls flush. flush
 * launches one coroutine in scope that posts the head item until the queue empties or a post
 * fails. Offline state and failures go to scheduleRetry, which arms at most one delayed flush, up
 * to RETRY_MAX in a row. clear wipes the queue, the file and the timer.
 */
package galledor.messenger.core

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Очередь отправки итогов звонков с тихим повтором.
 *
 * Пока сервер недоступен, итог копится локально (в файле) и
 * отправляется, как связь вернётся.
 */
class CallSummaryQueue(
    private val scope: CoroutineScope,
    private val net: CallSummaryNet,
    private val dir: File,
    /** Через сколько миллисекунд повторять отправку накопившегося. */
    private val retryMs: Long = RETRY_MS,
    /** Есть ли связь с сервером. */
    private val online: () -> Boolean,
) {

    /**
     * The send loop always posts queue.first(), so items are sent in the order they were added.
     */
    private val queue = ArrayDeque<JSONObject>()
    private val file = File(dir, FILE)

    /**
     * Set before launch and reset in finally, so flush calls made while a loop runs return at
     * once.
     */
    private var sending = false
    /**
     * Consecutive timer attempts; reset by an external flush, a successful send and clear.
     */
    private var retries = 0
    private var retryJob: Job? = null

    /** Сколько отчётов отправлено за время работы — для тестов. */
    var sentForTests = 0
        private set

    init {
        // Restores the previous run's items before any add, so duplicate checks see them and new
        // items queue behind them.
        load()
    }

    /** Сколько отчётов ждёт отправки — для тестов. */
    val size: Int get() = queue.size

    /** Поставить итог в очередь и попытаться отправить. */
    fun add(s: CallSummary) {
        val body = s.toJson()
        // A duplicate returns early: no save and no flush.
        if (queue.any { key(it) == key(body) }) {
            CoreLog.i(AREA, "итог ${tag(s.callId)} ${s.role} уже в очереди — без дубля")
            return
        }
        // With 20 items queued, adding another drops the front one, so the size stays 20.
        if (queue.size >= MAX) {
            val dropped = queue.removeFirst()
            CoreLog.e(AREA, "очередь полна ($MAX) — старейший итог ${tag(
                dropped.optString("call_id")
            )} выброшен")
        }
        queue.addLast(body)
        // Saved before sending, so the item is on disk even if the post never finishes.
        save()
        CoreLog.i(AREA, "итог звонка ${tag(s.callId)} в очереди (${queue.size})")
        flush("конец звонка")
    }

    /**
     * Отправить всё накопленное. [external]=false — попытка по собственному
     * таймеру, не сбрасывает счётчик попыток.
     */
    fun flush(why: String, external: Boolean = true) {
        // Reset before the early returns, so even a call on an empty queue restores the full retry
        // budget.
        if (external) retries = 0
        if (sending || queue.isEmpty()) return
        if (!online()) {
            CoreLog.i(AREA, "нет связи с сервером — итогов в очереди ${queue.size}, повтор позже ($why)")
            scheduleRetry()
            return
        }
        sending = true
        scope.launch {
            var failed = false
            var id = ""
            try {
                while (queue.isNotEmpty()) {
                    val body = queue.first()
                    id = tag(body.optString("call_id"))
                    // While post is suspended, clear or add may change the queue.
                    val code = net.post(body)
                    val bodyKey = key(body)
                    // За время выполнения запроса очередь могла поменяться.
                    if (queue.none { key(it) == bodyKey }) {
                        CoreLog.i(AREA, "итог $id: ответ после стирания очереди — без изменений")
                        continue
                    }
                    when {
                        code in 200..299 -> {
                            // Removed by key rather than removeFirst, because the head may have
                            // shifted during the request.
                            queue.removeAll { key(it) == bodyKey }
                            save()
                            sentForTests++
                            retries = 0
                            CoreLog.i(AREA, "итог $id отправлен")
                        }
                        code in DROP_CODES -> {
                            // Сервер этот итог не примет — он выбрасывается без повтора.
                            queue.removeAll { key(it) == bodyKey }
                            save()
                            CoreLog.e(AREA, "итог $id не принят сервером (HTTP $code) — выброшен")
                        }
                        // The item stays at the head and the loop stops; later items wait behind
                        // it.
                        code == NO_PASS -> {
                            CoreLog.e(AREA, "итог $id не отправлен: нет пропуска входа — повтор позже")
                            failed = true
                            break
                        }
                        else -> {
                            // Any other code, such as 500, is treated as temporary: the item stays
                            // and the loop stops.
                            CoreLog.e(AREA, "итог $id не отправлен (HTTP $code) — повтор позже")
                            failed = true
                            break
                        }
                    }
                }
            } catch (e: CancellationException) {
                // On cancellation the exception is rethrown, so no retry is scheduled.
                sending = false
                throw e
            } catch (e: Exception) {
                CoreLog.e(AREA, "итог $id не отправлен: ${e.javaClass.simpleName} — повтор позже")
                failed = true
            } finally {
                sending = false
            }
            // Runs after finally, so sending is already false when the timer's flush fires.
            if (failed) scheduleRetry()
        }
    }

    /**
     * Следующая автоматическая попытка — [retryMs] миллисекунд спустя.
     * После [RETRY_MAX] попыток подряд таймер больше не ставится до
     * внешнего вызова [flush].
     */
    private fun scheduleRetry() {
        if (retryJob?.isActive == true) return // уже ждём очередную попытку
        // With RETRY_MAX 5, a failure after the fifth timer attempt only logs; the next external
        // flush resets the count.
        if (retries >= RETRY_MAX) {
            CoreLog.i(AREA, "повторов по таймеру $RETRY_MAX — жду входа или смены сети (в очереди ${queue.size})")
            return
        }
        retries++
        retryJob = scope.launch {
            delay(retryMs)
            // This timer has fired, so the flush below may arm the next one.
            retryJob = null
            // external=false keeps the counter, so timer attempts add up toward RETRY_MAX.
            flush("таймер, попытка $retries из $RETRY_MAX", external = false)
        }
    }

    /** Смена сессии: очередь стирается вместе с файлом, таймер повтора отменяется. */
    fun clear() {
        if (queue.isNotEmpty()) {
            CoreLog.i(AREA, "выход: итогов в очереди ${queue.size} — стёрты")
        }
        queue.clear()
        // Only the timer is cancelled; a running send loop continues, which the key check after
        // post handles.
        retryJob?.cancel()
        retries = 0
        // Writes an empty array over the file.
        save()
    }

    private fun load() {
        if (!file.exists()) return
        try {
            // Entries that are not objects are skipped; the trim keeps the newest MAX.
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { queue.addLast(it) }
            while (queue.size > MAX) queue.removeFirst()
            if (queue.isNotEmpty()) {
                CoreLog.i(AREA, "итогов из прошлого запуска: ${queue.size}")
            }
        } catch (e: Exception) {
            // A file that cannot be parsed leaves the queue empty until the next save overwrites
            // it.
            CoreLog.e(AREA, "файл очереди итогов не прочитан (${e.javaClass.simpleName}) — очередь пуста")
        }
    }

    private fun save() {
        try {
            dir.mkdirs()
            // The full array is written to a temp file first, and the main file is replaced only
            // by renaming it.
            val tmp = File(dir, "$FILE.tmp")
            tmp.writeText(JSONArray(queue.toList()).toString())
            if (!tmp.renameTo(file)) {
                CoreLog.e(AREA, "файл очереди итогов не записан (переименование)")
            }
        } catch (e: IOException) {
            CoreLog.e(AREA, "файл очереди итогов не записан (${e.javaClass.simpleName})")
        }
    }

    companion object {
        const val AREA = "CALLSUM"
        const val FILE = "callstats_queue.json"

        /** Максимум итогов в очереди; при переполнении выбрасывается старейший. */
        const val MAX = 20

        /** Код ответа отправки: нет пропуска входа. */
        const val NO_PASS = -1

        /** Коды ответа, с которыми итог выбрасывается без повтора. */
        val DROP_CODES = setOf(400, 413)

        /** Защищает от дубля одной и той же пары звонок/роль. */
        private fun key(o: JSONObject) =
            o.optString("call_id") + "/" + o.optString("role")

        /** Короткий отпечаток id для лога. */
        fun tag(id: String) = id.take(8).takeIf { Regex("[0-9a-fA-F-]{1,8}").matches(it) } ?: "?"

        /** Автоматических повторов подряд. */
        const val RETRY_MAX = 5

        /** Миллисекунд до следующей попытки. */
        const val RETRY_MS = 60_000L
    }
}
