/*
 * Navigates to the peer route for the call's peer, passing from=calls and the call id as query
 * arguments.
 */
package galledor.messenger.ui.screens

import androidx.navigation.NavHostController
import galledor.messenger.ui.CallRecord

internal class OpenCallPeerAction(
    private val nav: NavHostController,
    private val record: CallRecord,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("peer/${record.peer.userId}?from=calls&call=${record.callId}")
    }
}
