/*
 * Handles each open-chat request by setting the tab state to CHATS and navigating to the chat/{id}
 * route. A replacing request always navigates and pops every entry above the tabs destination. Any
 * other request is skipped when the current entry is already a chat route with the same id
 * argument. Both cases write a diagnostics entry.
 */
package galledor.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class OpenChatCollector(private val nav: NavHostController, private val tabDelegate: MutableState<Tab>) : FlowCollector<Stores.OpenChatRequest> {
    override suspend fun emit(request: Stores.OpenChatRequest) {
        val chatId = request.id
        tabDelegate.value = Tab.CHATS
        val cur = nav.currentBackStackEntry
        val already = cur?.destination?.route?.startsWith("chat/") == true && cur.arguments?.getString("id") == chatId
        when {
            request.replacing -> nav.navigate("chat/$chatId") {
                popUpTo("tabs") { inclusive = false }
                launchSingleTop = true
            }

            !already -> nav.navigate("chat/$chatId") { launchSingleTop = true }
        }
        Diagnostics.log("chat.open", if (request.replacing) "event replacing" else "event")
    }
}
