/*
 * Process-wide switches for call permission requests, shared by every caller. Each field is
 * volatile, so a write on one thread is seen by readers on other threads without locking.
 */
package galledor.messenger.ui

import kotlinx.coroutines.flow.MutableStateFlow
import galledor.messenger.ui.screens.PermissionKind

/**
 * Гейт запроса разрешений для звонков.
 *
 *  - [forceGranted] / [forceDenied] — принудительный успех/отказ без системного диалога.
 *  - [ask] — внешний запрос разрешений: массив разрешений и колбэк с результатами.
 *  - [denied] — вид последнего отказа, null — отказа нет.
 */
object CallGate {
    @Volatile var forceGranted = false

    /** Ответить отказом за систему. */
    @Volatile var forceDenied = false

    val denied = MutableStateFlow<PermissionKind?>(null)
    /**
     * Gets the permission names and a callback that must be given a map from each name to whether
     * it was granted.
     */
    @Volatile var ask: ((Array<String>, (Map<String, Boolean>) -> Unit) -> Unit)? = null
}
