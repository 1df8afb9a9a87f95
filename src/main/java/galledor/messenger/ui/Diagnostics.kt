/*
 * Keeps a journal of UI events and uses session flags to tell how the previous run ended. Log
 * lines gather in a memory buffer and are appended to a file under filesDir, which is trimmed from
 * the head when it grows too large. init must run first: it sets the directories and the port,
 * judges the previous run through launch, and queues a crash report when the flags or the system's
 * exit history show an abnormal end. Reports wait as files in the pending directory until
 * sendPending hands them to the port. The background, foreground and callStateChanged calls keep
 * the alive and inCall flags current between launches, and wipeAccount clears the journal, the
 * reports and the account flags.
 */
package galledor.messenger.ui

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import galledor.messenger.ui.screens.FeedAnchors
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Диагностический журнал интерфейса.
 *
 * Пишет короткие строки событий в файл во внутреннем хранилище, обрезая его
 * с головы при переполнении. Отчёты о сбоях складываются в pending и уходят
 * через подключённый [DiagnosticsPort]; без него ручной отчёт пользователь
 * отдаёт сам через стандартный лист «Поделиться».
 */
object Diagnostics {
    /**
     * appVersionFull returns this value when the package info cannot be read or has no
     * versionName.
     */
    const val UNKNOWN_VERSION = "неизвестно"

    private const val TAG = "SMUI"
    /**
     * This is 3,145,728 bytes. When flush finds the file larger than this, it cuts the file down
     * to half this size.
     */
    private const val MAX_BYTES = 3 * 1024 * 1024L

    /**
     * Stays null until init runs. Until then flush returns early, so logged lines stay in buffer,
     * and tail returns an empty string.
     */
    private var dir: File? = null
    private var pendingDir: File? = null
    private var port: DiagnosticsPort? = null
    private val buffer = StringBuilder()
    /**
     * SupervisorJob keeps a failed sendPending launch from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Lets only one sendPending pass run at a time. */
    private val sendLock = Mutex()

    @JvmStatic
    var started = false

    /** Итог разбора прошлого запуска; попадает в отчёты. */
    @JvmStatic
    var launchNote: String? = null

    /**
     * Подготовить каталоги, разобрать прошлый запуск и подключить отправщика [port].
     * Без отправщика отчёты о сбоях остаются в pending, ручные уходят через «Поделиться».
     */
    fun init(ctx: Context, port: DiagnosticsPort? = null) {
        // The port is set before the sendPending launch at the end of init, so that launch can see
        // it.
        this.port = port
        dir = File(ctx.filesDir, "diagnostics").apply { mkdirs() }
        pendingDir = File(ctx.filesDir, "diagnostics/pending").apply { mkdirs() }
        // Прошлая сессия оценивается по флагам живости, звонка и версии.
        val prefs = ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE)
        // launch reads the previous run's flags before overwriting them. It also sets launchNote,
        // which enqueueCrashReport then copies into the report.
        val verdict = launch(prefs, appVersionFull(ctx))
        log("app.launch", "v${appVersion(ctx)} Android ${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}")
        // Причину аварийного выхода даёт система (ApplicationExitInfo), если она есть.
        val systemExit = lastAbnormalExit(ctx, prefs)
        // A report is queued when either the session verdict counts the last run as a crash or the
        // system recorded a matching abnormal exit.
        if (verdict.isCrash || systemExit != null) {
            enqueueCrashReport(ctx, systemExit)
        }
        // Накопленные ждущие отчёты уходят сразу.
        scope.launch { sendPending() }
    }

    /** Причина последнего выхода процесса — только АВАРИЙНОГО, новее последней учтённой. */
    private fun lastAbnormalExit(ctx: Context, prefs: SharedPreferences): String? {
        if (Build.VERSION.SDK_INT < 30) return null // история причин появилась лишь в Android 11
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // This is the timestamp of the last exit already turned into a report. It is 0 on the
        // first run, so any matching record qualifies.
        val seen = prefs.getLong("lastExitTs", 0L)
        // Asks for at most five recent records for any pid. The system returns them newest first,
        // so firstOrNull takes the newest unseen matching exit. If the call throws, the list is
        // empty and null is returned.
        val exit = runCatching { am.getHistoricalProcessExitReasons(ctx.packageName, 0, 5) }
            .getOrDefault(emptyList())
            .firstOrNull {
                it.timestamp > seen && it.reason in setOf(
                    ApplicationExitInfo.REASON_CRASH,
                    ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_ANR,
                    ApplicationExitInfo.REASON_LOW_MEMORY,
                    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                )
            }
            ?: return null
        // The timestamp is saved before the text is built, so the same exit is not reported again
        // on a later launch.
        prefs.edit().putLong("lastExitTs", exit.timestamp).apply()
        // The filter admits only five reasons, so else is reached only by
        // REASON_EXCESSIVE_RESOURCE_USAGE.
        val cause = when (exit.reason) {
            ApplicationExitInfo.REASON_CRASH -> "сбой (исключение)"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "сбой (native)"
            ApplicationExitInfo.REASON_ANR -> "зависание (ANR)"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "нехватка памяти"
            else -> "перерасход ресурсов"
        }
        // traceInputStream can be null, and read errors are swallowed; both give an empty trace.
        // Text beyond 200,000 characters is dropped.
        val trace = runCatching {
            exit.traceInputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        }.getOrNull()?.take(200_000).orEmpty()
        val at = Date(exit.timestamp)
        log("exitinfo", "$cause at $at: ${exit.description.orEmpty()}")
        return "Причина (ApplicationExitInfo): $cause\nВремя: $at" +
            "\nОписание: ${exit.description.orEmpty()}" +
            "\n--- trace ---\n$trace"
    }

    /**
     * Сохранить отчёт о сбое процесса в pending — уйдёт при ближайшем
     * [sendPending].
     */
    private fun enqueueCrashReport(ctx: Context, systemExit: String?) {
        // Before init there is no pending directory, and nothing is queued.
        val pending = pendingDir ?: return
        val report = buildString {
            appendLine("GALLEDOR MESSENGER — автоматический отчёт о сбое")
            appendLine("Собран: ${Date()}")
            appendLine("Приложение: ${appVersion(ctx)} · Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}")
            launchNote?.let { appendLine("Прошлый запуск: $it") }
            // systemExit already ends with the trace text. The fallback ends with its own newline,
            // so the journal header starts on a fresh line.
            append(systemExit
                ?: "Отчёта системы нет; прошлая сессия завершилась без штатного выхода.\n")
            appendLine("\n--- журнал (последние 400 строк) ---")
            append(tail())
        }
        // The "crash-" prefix makes sendPending classify the file as CRASH. The millisecond stamp
        // orders files of the same kind.
        File(pending, "crash-${System.currentTimeMillis()}.txt").writeText(report)
        log("diagnostics.enqueued")
    }

    /**
     * Ручной отчёт пользователя. Без подключённого отправщика отчёт уходит
     * вручную через «Поделиться», и возвращается false.
     */
    fun submitManual(ctx: Context, note: String): Boolean {
        // With no port, nothing is written to pending. The report goes through shareReport
        // instead.
        if (port == null) { shareReport(ctx, note); return false }
        // This returns false before init, even when a port is set.
        val pending = pendingDir ?: return false
        File(pending, "manual-${System.currentTimeMillis()}.txt")
            .writeText(buildReportText(ctx, note))
        scope.launch { sendPending() }
        return true
    }

    /** Отправить все отчёты из pending; успешные удаляются, упавший останется до следующего раза. */
    suspend fun sendPending(): Unit = sendLock.withLock {
        val localPort = port ?: return
        val pending = pendingDir ?: return
        // Sorting by name puts every "crash-" file before any "manual-" file. Within one prefix,
        // timestamps of equal length sort oldest first. A null listing is treated as empty.
        pending.listFiles().orEmpty().sortedBy { it.name }.forEach { file ->
            try {
                val kind = if (file.name.startsWith("manual")) DiagnosticKind.MANUAL
                    else DiagnosticKind.CRASH
                // An exception from submit counts as a failed send, and the file is kept.
                localPort.submit(DiagnosticReport(kind, file, Date()))
                file.delete()
                log("diagnostics.sent", file.name)
            } catch (t: Exception) {
                // Отправка не удалась — файл остаётся до следующей попытки.
                log("diagnostics.send_failed", "${file.name} ${t.javaClass.simpleName}")
                // Stopping at the first failure leaves the later files in place, in their order,
                // for the next call.
                return // остальные ждут следующей попытки
            }
        }
    }

    /**
     * Стереть следы учётной записи: журнал, ждущие отчёты, отчёты в кэше,
     * метку сессии, флаги интерфейса, якоря ленты и кэш медиа.
     *
     * Всё, что удалить не удалось, перечисляется в журнале как account.wipe_failed.
     */
    @Synchronized
    fun wipeAccount(ctx: Context) {
        // Clearing the buffer stops unflushed lines from being written back into the deleted log.
        buffer.setLength(0)
        val residue = mutableListOf<String>()
        // The candidates are the log file and the children of the pending and cache reports
        // directories. The directories themselves are kept.
        val candidates = listOf(
            File(File(ctx.filesDir, "diagnostics"), "ui-log.txt"),
        ) + wipeAccountInside(residue, File(ctx.filesDir, "diagnostics/pending")) +
            wipeAccountInside(residue, File(ctx.cacheDir, "reports"))
        // A file that exists but cannot be deleted is recorded by name. A file already gone counts
        // as wiped.
        candidates.filter { it.exists() && !it.delete() }.mapTo(residue) { it.name }

        // Метка последнего аварийного завершения.
        if (!ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE)
                .edit().remove("lastCrashAt").commit()) residue.add("ui.session")
        // Флаги интерфейса, привязанные к учётной записи.
        val flags = ctx.getSharedPreferences("galledor.ui.flags", Context.MODE_PRIVATE)
        // All ACCOUNT_FLAGS keys are removed in one edit. commit is synchronous, so a failed write
        // shows up here as residue.
        flags.edit().apply { ACCOUNT_FLAGS.forEach { remove(it) } }.let {
            if (!it.commit()) residue.add("ui.flags")
        }
        // Якоря чтения ленты.
        FeedAnchors.clearAll(flags)
        // Кэш медиа; возвращает то, что стереть не удалось.
        residue += MediaCache.wipe(ctx)

        // Success is logged only when nothing remains. Otherwise the residue also goes to logcat
        // at error level.
        if (residue.isEmpty()) log("account.wiped")
        else {
            Log.e(TAG, "account.wipe_failed $residue")
            log("account.wipe_failed", residue.joinToString())
        }
    }

    /**
     * Returns the children for the caller to delete. A directory that does not exist means there
     * is nothing to wipe.
     */
    private fun wipeAccountInside(residue: MutableList<String>, dir: File): List<File> {
        if (!dir.exists()) return emptyList()
        val children = dir.listFiles()
        // listFiles returns null when the directory cannot be listed. The branch below handles
        // that case.
        if (children != null) return children.asList()
        // null значит «не прочитали», а не «пусто»: след записывается,
        // чтобы очистка не сочла себя успешной.
        residue += "${dir.name}/ (список не прочитан)"
        return emptyList()
    }

    /** Флаги из galledor.ui.flags, которые стираются вместе с учётной записью. */
    val ACCOUNT_FLAGS = listOf("calls.missedSeenAt", "lastTab", "contactsSortRecent", "welcomeAccepted")

    /**
     * This is the session preferences file. buildReportText reads the same name as a literal.
     */
    private const val SESSION = "galledor.ui.session"

    /**
     * Идёт ли звонок: пока он идёт, уход в фон не снимает отметку живой сессии.
     */
    @JvmStatic
    var callActive: () -> Boolean = { false }
    /**
     * background sets this flag, and foreground and launch clear it. callStateChanged acts only
     * while it is true.
     */
    private var inBackground = false

    /** Разобрать прошлый запуск по отметкам сессии и отметить текущий как живой. */
    fun launch(prefs: SharedPreferences, version: String): SessionRules.Verdict {
        // The verdict takes the previous alive, inCall and lastVersion values together with the
        // current version. All are read before they are overwritten below.
        val verdict = SessionRules.verdict(
            prefs.getBoolean("alive", false),
            prefs.getBoolean("inCall", false),
            prefs.getString("lastVersion", null),
            version,
        )
        launchNote = verdict.text
        when (verdict.kind) {
            SessionRules.Kind.CLEAN -> Unit
            SessionRules.Kind.DIED, SessionRules.Kind.DIED_IN_CALL -> {
                // lastCrashAt is stamped only for the two DIED kinds. buildReportText prints it
                // later.
                prefs.edit().putLong("lastCrashAt", System.currentTimeMillis()).apply()
                log("session.previous_died", verdict.text ?: "")
            }
            SessionRules.Kind.AFTER_UPDATE -> log("session.after_update", verdict.text ?: "")
        }
        // Marks the current run as alive and clears inCall. The stored version is what the next
        // launch compares against.
        prefs.edit().putBoolean("alive", true).remove("inCall").putString("lastVersion", version).apply()
        inBackground = false
        return verdict
    }

    /**
     * Convenience overload that opens the session preferences and delegates.
     */
    fun background(ctx: Context) {
        background(ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE))
    }

    /** Уход в фон снимает отметку живой сессии, если не идёт звонок. */
    fun background(prefs: SharedPreferences) {
        inBackground = true
        // During a call, alive stays true and inCall is set, so a kill during the call leaves both
        // flags for the next launch to see.
        if (callActive()) {
            prefs.edit().putBoolean("inCall", true).apply()
            log("app.background", "идёт звонок: отметка сессии оставлена")
        } else {
            prefs.edit().putBoolean("alive", false).remove("inCall").apply()
            log("app.background")
        }
        // Flushing here puts the lines on disk before the process may be stopped in the
        // background.
        flush()
    }

    fun foreground(ctx: Context) {
        foreground(ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE))
        // Returning to the foreground also retries any reports still waiting in pending.
        scope.launch { sendPending() }
    }

    fun foreground(prefs: SharedPreferences) {
        inBackground = false
        prefs.edit().putBoolean("alive", true).remove("inCall").apply()
        log("app.foreground")
    }

    fun callStateChanged(ctx: Context) {
        callStateChanged(ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE))
    }

    /** В фоне звонок держит отметку живой сессии, пока идёт. */
    fun callStateChanged(prefs: SharedPreferences) {
        // In the foreground, alive is already true, so only call changes while in the background
        // affect the flags.
        if (!inBackground) return
        if (callActive()) {
            prefs.edit().putBoolean("alive", true).putBoolean("inCall", true).apply()
            log("session.alive.kept", "звонок начался в фоне")
        } else {
            prefs.edit().putBoolean("alive", false).remove("inCall").apply()
            log("session.alive.released", "звонок кончился в фоне")
        }
        flush()
    }

    /** Версия с кодом сборки: `<versionName> (<versionCode>)`. */
    @Suppress("DEPRECATION")
    fun appVersionFull(ctx: Context): String = try {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // A null versionName is logged and replaced, and the build code is still appended. For
        // example, name 2.1 and code 45 give "2.1 (45)".
        val name = info.versionName ?: run {
            log("app.version.error", "versionName null")
            UNKNOWN_VERSION
        }
        // longVersionCode exists from API 28. Older versions fall back to the int versionCode.
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        "$name ($code)"
    } catch (e: Exception) {
        log("app.version.error", e.javaClass.simpleName)
        UNKNOWN_VERSION
    }

    /** Записать событие в журнал. Формат: `<ISO-время> <событие> <подробности>` */
    @Synchronized
    fun log(name: String, details: String = "") {
        // Uses local time with milliseconds and UTC offset. A new formatter is created on each
        // call.
        val line = "${SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date())} $name $details"
        Log.i(TAG, "$name $details")
        buffer.append(line).append('\n')
        // Once the buffer passes 4000 characters it is written out. Shorter runs wait for
        // background, callStateChanged or tail.
        if (buffer.length > 4000) flush()
    }

    /** Сбросить накопленный буфер на диск. */
    @Synchronized
    fun flush() {
        val d = dir ?: return
        if (buffer.isEmpty()) return
        val file = File(d, "ui-log.txt")
        // The buffer is cleared only after appendText returns, so a failed write keeps the lines
        // in memory.
        file.appendText(buffer.toString())
        buffer.setLength(0)
        // The trim keeps the last 1,572,864 bytes. A file at 3.2 MB shrinks to exactly that size.
        if (file.length() > MAX_BYTES) {
            // Обрезать с головы: из трёх мегабайт оставить последние полтора.
            file.writeBytes(file.readBytes().takeLast((MAX_BYTES / 2).toInt()).toByteArray())
        }
    }

    /** Последние [lines] строк журнала; буфер сначала сбрасывается на диск. */
    fun tail(lines: Int = 400): String {
        // tail flushes first, so the result includes lines still in the buffer.
        flush()
        val d = dir ?: return ""
        val file = File(d, "ui-log.txt")
        if (!file.exists()) return ""
        // When the file has fewer lines than requested, takeLast returns all of them.
        return file.readLines().takeLast(lines).joinToString("\n")
    }

    /**
     * Unlike appVersionFull, this returns an empty string on failure and logs nothing.
     */
    fun appVersion(ctx: Context): String = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    private fun buildReportText(ctx: Context, note: String): String = buildString {
        val prefs = ctx.getSharedPreferences("galledor.ui.session", Context.MODE_PRIVATE)
        appendLine("GALLEDOR MESSENGER — отчёт о проблеме")
        appendLine("Время: ${Date()}")
        appendLine("Приложение: ${appVersion(ctx)}")
        appendLine("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
        val lastCrash = prefs.getLong("lastCrashAt", 0L)
        // Zero means no crash stamp: launch has not set one, or wipeAccount removed it.
        if (lastCrash > 0) appendLine("Последнее аварийное завершение: ${Date(lastCrash)}")
        launchNote?.let { appendLine("Прошлый запуск: $it") }
        appendLine("Описание пользователя: $note")
        appendLine("\n--- журнал (последние 400 строк) ---")
        append(tail())
    }

    /** Сохранить отчёт в кэш и открыть стандартный лист «Поделиться» с этим файлом. */
    fun shareReport(ctx: Context, note: String) {
        // The reports directory is under the cache. wipeAccount clears its files.
        val reports = File(ctx.cacheDir, "reports").apply { mkdirs() }
        val file = File(reports, "galledor-report-${System.currentTimeMillis()}.txt")
        file.writeText(buildReportText(ctx, note))
        // The authority is packageName + ".files". It has to match a FileProvider declared for the
        // app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK allows the chooser to start from a context that is not an
        // Activity. The title is null.
        ctx.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
