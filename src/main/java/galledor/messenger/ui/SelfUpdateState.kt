/*
 * Closed set of self-update states, covering no update, download progress, an update ready to
 * install, the install-permission request, installing, verifying and failure with a message.
 */
package galledor.messenger.ui

// состояние самообновления приложения.
sealed interface SelfUpdateState {
    data object Unavailable : SelfUpdateState
    // идёт скачивание: сколько скачано и полный размер.
    data class Downloading(val doneBytes: Long, val totalBytes: Long) : SelfUpdateState
    data class Ready(val versionName: String, val sizeBytes: Long) : SelfUpdateState
    // нужно разрешение на установку из неизвестных источников.
    data object NeedsInstallPermission : SelfUpdateState
    data object Installing : SelfUpdateState
    data object Verifying : SelfUpdateState
    data class Failed(val message: String) : SelfUpdateState
}
