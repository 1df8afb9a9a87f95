/*
 * Fetches or acknowledges one inbox message through AuthApi.call, passing the current token as the
 * session.
 */
package galledor.messenger.core

import org.json.JSONArray
import org.json.JSONObject

/** Live [InboxApi]: delegates to [AuthApi]. */
class HttpInboxApi(
    private val api: AuthApi,
    private val token: () -> String?,
) : InboxApi {

    override suspend fun fetch(messageId: String): JSONObject? {
        val t = token() ?: throw ServerError("no_pass", message = "нет пропуска входа")
        return try {
            // Only the codes "http_404" and "not_found" become null; any other ServerError
            // propagates.
            api.call("GET", "inbox/$messageId", bearer = t)
        } catch (e: ServerError) {
            // The message is not found on the server.
            if (e.code == "http_404" || e.code == "not_found") null else throw e
        }
    }

    override suspend fun ack(messageId: String, pending: List<String>) {
        val t = token() ?: throw ServerError("no_pass", message = "нет пропуска входа")
        // The pending list is sent as a JSON array, for example ["a","b"]. An empty list sends [].
        val body = JSONObject().put("pending_attachments", JSONArray(pending))
        api.call("POST", "inbox/$messageId/ack", body, bearer = t)
    }
}
