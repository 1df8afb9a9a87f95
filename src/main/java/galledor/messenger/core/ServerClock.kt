/*
 * Measures the device clock's offset from server time and applies it only above 2 s: onServerTime
 * stores server minus device time and persists it as JSON through AtomicFile, and now() adds the
 * effective offset. The value is loaded once at construction, so it survives restarts until the
 * next hello.ok arrives. wipe sets it to zero and deletes the file. With no file, the offset lives
 * in memory only.
 */
package galledor.messenger.core

import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs
import org.json.JSONObject

/**
 * Часы телефона относительно сервера: сдвиг берётся из server_time в hello.ok и хранится в файле.
 *
 * Поправка прикладывается только сверх порога (2 с).
 */
class ServerClock(
    private val file: File? = null,
    private val deviceNow: () -> Long = System::currentTimeMillis
) {

    private val atomic = file?.let(::AtomicFile)
    private var offsetMs = 0L

    init {
        // This runs after atomic and offsetMs are initialized, because Kotlin runs initializers in
        // declaration order; placing init above those properties would break load.
        load()
    }

    /** Сдвиг, который учитывается: только если он больше порога, иначе 0. */
    val effectiveOffsetMs: Long get() = if (abs(offsetMs) > CallTuning.CLOCK_OFFSET_MIN_MS) offsetMs else 0

    fun now(): Long = deviceNow() + effectiveOffsetMs

    fun onServerTime(serverTime: String?) {
        val serverMs = parseTime(serverTime) ?: run {
            CoreLog.e("CALL", "hello.ok без server_time (или не прочитан) — сдвиг часов прежний")
            return
        }
        val now = deviceNow()
        // The offset is positive when the server is ahead: server 10 000 ms and device 7 000 ms
        // give +3 000, which is applied, while +1 500 would be ignored.
        val next = serverMs - now
        if (next != offsetMs) {
            // Диагностическая строка — пишется только при изменении, а не на каждый hello.
            CoreLog.i(
                "CALL",
                "часы телефона относительно сервера: ${if (next >= 0) "+" else ""}${next / 1000.0} с" +
                    if (abs(next) > CallTuning.CLOCK_OFFSET_MIN_MS) " — учитываю" else " — в пределах порога"
            )
        }
        // The raw offset is kept even when it is within the threshold; the 2 s cut is applied only
        // when the offset is read.
        offsetMs = next
        save(now)
    }

    fun wipe() {
        offsetMs = 0
        // load() на отсутствующем файле оставляет offsetMs = 0 — ровно то, что после wipe и нужно.
        atomic?.delete()
        if (atomic?.baseFile?.exists() == true)
            CoreLog.e("CALL", "сдвиг часов: файл не удалён")
    }

    private fun load() {
        val a = atomic ?: return
        if (!a.baseFile.exists()) return
        try {
            offsetMs = JSONObject(String(a.readFully())).getLong(OFFSET)
        } catch (e: Exception) {
            offsetMs = 0
            CoreLog.e("CALL", "сдвиг часов не прочитан (${e.javaClass.simpleName}) — 0 до следующего hello.ok")
        }
    }

    private fun save(at: Long) {
        val a = atomic ?: return
        // at — то самое время устройства, по которому считался офсет.
        val json = JSONObject().put(OFFSET, offsetMs).put("measured_at", RecentCalls.markedAt(at))
        val out: FileOutputStream = try {
            a.startWrite()
        } catch (e: IOException) {
            CoreLog.e("CALL", "сдвиг часов не записан: ${e.message}")
            return
        }
        try {
            out.write(json.toString().toByteArray())
            a.finishWrite(out)
        } catch (e: IOException) {
            // failWrite drops the unfinished write, so the previously saved offset stays readable.
            a.failWrite(out)
            CoreLog.e("CALL", "сдвиг часов не записан: ${e.message}")
        }
    }

    private companion object {
        const val OFFSET = "clock_offset_ms"
    }
}
