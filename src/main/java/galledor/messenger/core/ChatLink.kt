/*
 * Contract for the chat connection: observable state and user id, events sent with a returned id,
 * awaited requests with a 20-second default timeout, and handlers per message type.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import galledor.messenger.ui.ConnectionState

interface ChatLink {

    val connection: StateFlow<ConnectionState>

    val userId: StateFlow<String?>

    fun sendEvent(body: JSONObject, eventId: String? = null): String

    suspend fun request(body: JSONObject, timeoutMs: Long = 20_000L): JSONObject

    fun on(type: String, handler: (JSONObject) -> Unit)

    fun reconnectSoon(why: String) {}
}
