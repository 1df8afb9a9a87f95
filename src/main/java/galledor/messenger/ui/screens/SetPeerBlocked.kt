/*
 * Asks the people store to block or unblock a peer and logs the result; any exception is caught
 * and shown through blockError instead of being thrown.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.Stores

private suspend fun setPeerBlocked(
    stores: Stores,
    userId: String,
    target: Boolean,
    blockError: MutableState<String?>,
) {
    try {
        stores.people.setBlocked(userId, target)
        Diagnostics.log("peer.block", if (target) "on" else "off")
    } catch (e: Exception) {
        // The user sees a generic localized message, while the log records only the exception's
        // class name.
        blockError.value = L.t("err.unknown")
        Diagnostics.log("peer.block.error", e.javaClass.simpleName)
    }
}
