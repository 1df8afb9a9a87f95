/*
 * Contract for the in-app updater: its progress as a StateFlow, plus hooks for version signals,
 * install results, permission settings and foreground return.
 */
package galledor.messenger.core

import android.content.Intent
import kotlinx.coroutines.flow.StateFlow
import galledor.messenger.ui.SelfUpdateState

interface SelfUpdater {
    val state: StateFlow<SelfUpdateState>
    fun start()
    fun onVersionSignal(manifestUrl: String?, updateDue: Boolean)
    fun recheck()
    fun cancel()
    fun onInstallResult(status: Int, message: String?, confirm: Intent?)
    fun openInstallPermissionSettings()
    fun onForeground()
}
