/*
 * Posts a JSON call summary to callstats with the current bearer token and returns the raw status
 * code, so callers decide what counts as success.
 */
package galledor.messenger.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Live [CallSummaryNet] over OkHttp. Returns the HTTP status; a missing token reads as -1. */
class HttpCallSummaryNet(
    private val base: String,
    private val token: () -> String?,
) : CallSummaryNet {

    override suspend fun post(body: JSONObject): Int = withContext(Dispatchers.IO) {
        // With no token nothing is sent, and -1 is returned.
        val t = token() ?: return@withContext -1
        val req = Request.Builder()
            .url("$base/callstats")
            .header("Authorization", "Bearer $t")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        Net.api.newCall(req).execute().use { it.code }
    }
}
