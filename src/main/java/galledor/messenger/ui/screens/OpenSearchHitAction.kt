/*
 * Opens a search hit. It logs "message" when messageId is set and "chat" when it is null, then
 * always navigates to the hit's chat route.
 */
package galledor.messenger.ui.screens

import androidx.navigation.NavHostController
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.SearchHit

internal class OpenSearchHitAction(
    private val hit: SearchHit,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        Diagnostics.log("chat.search.openHit", if (hit.messageId == null) "chat" else "message")
        nav.navigate("chat/${hit.conversationId}")
    }
}
