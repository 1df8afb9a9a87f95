/*
 * Declares the port for queuing background APK downloads under an id, looking up each download's
 * DownloadInfo and removing it.
 */
package galledor.messenger.core

import java.io.File

/**
 * Фоновая закачка APK и её статус — порт над DownloadManager ОС.
 *
 * Реализация — [AndroidApkDownloads].
 */
interface ApkDownloads {
    /** Поставить закачку и вернуть её id. */
    fun enqueue(url: String, dest: File, title: String): Long
    fun query(id: Long): DownloadInfo?
    fun remove(id: Long)
}
