/*
 * Declares the port to the system package installer, which ApkSelfUpdate receives as its
 * installer. Only install suspends and must run in a coroutine; the permission and confirmation
 * calls are plain calls.
 */
package galledor.messenger.core

import android.content.Intent
import java.io.File

/**
 * Установка APK — порт над пакетным инсталлятором ОС.
 *
 * [canInstall] — разрешена ли установка из неизвестных источников; [openPermissionSettings] открывает
 *  экран этого разрешения. [showConfirm] показывает системное подтверждение установки через [Intent].
 *  Реализация — [AndroidApkInstaller].
 */
interface ApkInstaller {
    fun canInstall(): Boolean
    fun openPermissionSettings()
    fun showConfirm(intent: Intent)

    /** Установить [file] с ожидаемым SHA-256 [sha256]. */
    suspend fun install(file: File, sha256: String)
}
