/*
 * Clears the blocked flag for a peer through the people store and logs the outcome. Failures are
 * reported through unblockError.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState

import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

internal suspend fun unblockPeer(
    stores: Stores,
    peer: PeerRef,
    unblockError: MutableState<String?>,
    unblockBusy: MutableState<Boolean>,
) {
    try {
        stores.people.setBlocked(peer.userId, false)
        Diagnostics.log("chat.unblock", "ok")
    } catch (e: Exception) {
        // The user sees a localized generic message, not the exception text.
        unblockError.value = L.t("err.unknown")
        Diagnostics.log("chat.unblock.error", e.javaClass.simpleName)
    }
    // This is reached after success or a caught exception, so the busy flag is released either
    // way; unblockError is not reset on success.
    unblockBusy.value = false
}
