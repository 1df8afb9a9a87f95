package galledor.messenger.core

/** Карточка прогресса загрузки: статус, байты и причина ошибки. */
data class DownloadInfo(val status: Int, val doneBytes: Long, val totalBytes: Long, val reason: Int)
