/*
 * Writes each core log line to logcat and, once init has set the file, also appends it with a time
 * stamp to a cache file that rolls over to one old copy past the size limit. All output goes
 * through the synchronized write, so lines from several threads do not interleave and the shared
 * formatter is never used by two threads at once.
 */
package galledor.messenger.core

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Единый продуктовый журнал ядра: сам пишет в [Log] и в файл `cacheDir/smcore.log`
 * (с ротацией). Из любого уровня — репозиторий, сервис, композиция — чтобы не разносить
 * запись по файлам и не терять события.
 *
 * Строки — `SMCORE_<область> <сообщение>`. Безопасно до [init]: тогда только в [Log].
 */
object CoreLog {
    private const val TAG = "SMCORE"
    private const val NAME = "smcore.log"
    private const val OLD = "smcore.old.log"
    /**
     * The size is checked before each append, so the file can pass this limit by one line before
     * it rolls over.
     */
    private const val MAX_BYTES = 5L * 1024 * 1024

    /**
     * Stays null until init is called, and while it is null write logs only to logcat.
     */
    private var file: File? = null
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)

    fun init(ctx: Context) {
        file = File(ctx.cacheDir, NAME)
    }

    /** Форматирует продуктовую строку `SMCORE_<область> <текст>` (чистая функция). */
    fun format(area: String, msg: String): String = "SMCORE_$area $msg"

    fun i(area: String, msg: String) = write(Log.INFO, format(area, msg))
    fun e(area: String, msg: String) = write(Log.ERROR, format(area, "ОШИБКА $msg"))
    fun w(area: String, msg: String) = write(Log.WARN, format(area, "ВНИМАНИЕ $msg"))

    /** Запись уже готовой строки. */
    fun line(formatted: String) = write(Log.INFO, formatted)

    /**
     * Стирает файлы диагностического журнала — при смене/удалении аккаунта, чтобы события прежнего
     * пользователя не остались на устройстве. Неудачу удаления пишет в журнал одной строкой.
     */
    @Synchronized
    fun wipe(ctx: Context) {
        // Удаляем оба файла и собираем имена тех, что стереть не удалось.
        val failed = listOf(File(ctx.cacheDir, NAME), File(ctx.cacheDir, OLD))
            .filter { f -> f.exists() && !f.delete() }
            .map { f -> f.name }
        if (failed.isNotEmpty()) {
            // Calls write directly; wipe already holds the same lock, and that lock is reentrant,
            // so this does not deadlock.
            write(Log.ERROR, "SMCORE_LOG ОШИБКА журнал прежнего аккаунта не стёрт: $failed")
        }
    }

    @Synchronized
    private fun write(level: Int, line: String) {
        Log.println(level, TAG, line)
        val f = file ?: return
        runCatching {
            // After the rename, f still names smcore.log, so the next append starts a fresh file.
            if (f.length() > MAX_BYTES) f.renameTo(File(f.parentFile, OLD))
            f.appendText("${fmt.format(Date())} $line\n")
        }.onFailure { Log.e(TAG, "журнал не записан: ${it.message}") }
    }
}
