/*
 * Sends one JSON request to the configured HTTP base and returns the parsed JSON reply. Any status
 * outside 200..299 is thrown as ServerError. The blocking OkHttp call runs on Dispatchers.IO, and
 * call is open so it can be overridden.
 */
package galledor.messenger.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

open class AuthApi(private val base: String = CoreConfig.httpBase()) {
    open suspend fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap(),
        bearer: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val urlB = (base + "/" + path).toHttpUrl().newBuilder()
        query.forEach { (k, v) -> urlB.addQueryParameter(k, v) }
        val req = Request.Builder().url(urlB.build())
        if (bearer != null) req.header("Authorization", "Bearer $bearer")
        val rb = body?.toString()?.toRequestBody("application/json".toMediaType())
            ?: if (method == "GET") null else ByteArray(0).toRequestBody(null)
        req.method(method, rb)
        Net.api.newCall(req.build()).execute().use { resp ->
            val text = resp.body!!.string()
            // A blank reply becomes an empty object; a reply that is not JSON keeps its first 200
            // characters under raw.
            val j = if (text.isBlank()) JSONObject()
                    else try { JSONObject(text) } catch (e: JSONException) { JSONObject().put("raw", text.take(200)) }
            if (resp.code !in 200..299) {
                // The server's error field is used when present; otherwise the code becomes, for
                // example, http_503.
                throw ServerError(j.optString("error").ifEmpty { "http_${resp.code}" }, j)
            }
            j
        }
    }
}
