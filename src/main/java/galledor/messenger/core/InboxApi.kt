/*
 * Contract for reading and acknowledging one inbox message by its id.
 */
package galledor.messenger.core

import org.json.JSONObject

/** The two inbox calls. GET may return null when the message is not found. */
interface InboxApi {
    suspend fun fetch(messageId: String): JSONObject?
    suspend fun ack(messageId: String, pending: List<String>)
}
