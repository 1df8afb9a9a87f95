/*
 * Converts picked media and publishes the result as pending files. If conversion throws, it logs
 * the failure and notifies the user instead.
 */
package galledor.messenger.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalFile

internal suspend fun loadPickedFiles(
    ctx: Context,
    picked: List<DeviceMedia>,
    pendingFiles: MutableState<List<LocalFile>?>,
) {
    try {
        // The conversion runs on Dispatchers.IO, and the call resumes on the caller's context
        // before pendingFiles is written.
        val files = withContext(Dispatchers.IO) { toLocalFiles(picked, ctx) }
        // An empty result leaves pendingFiles untouched, so an empty pick never clears earlier
        // pending files.
        if (files.isNotEmpty()) pendingFiles.value = files
    } catch (e: Exception) {
        // One failure drops the whole batch, and only the exception class name is logged.
        Diagnostics.log("chat.pick.error", e.javaClass.simpleName)
        notifyUser(ctx, L.t("upload.pickFailedAll"))
    }
}
