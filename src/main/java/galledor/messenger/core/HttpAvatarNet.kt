/*
 * Uploads, downloads and deletes the user's profile photo over HTTP. Every call goes through one
 * request builder that adds the bearer header, and runs on the IO dispatcher. Error statuses
 * become ServerError, using the reply's "error" field when there is one.
 */
package galledor.messenger.core

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/** Live [AvatarNet] over the OkHttp files client. A 404 on download reads as "no photo". */
class HttpAvatarNet(
    private val base: String,
    private val token: () -> String?,
) : AvatarNet {

    /**
     * The token is read again for each request. With no token, AttachmentError.NoPass is thrown
     * before anything is sent.
     */
    private fun req(path: String): Request.Builder =
        Request.Builder().url("$base/$path").header(
            "Authorization",
            "Bearer ${token() ?: throw AttachmentError.NoPass()}",
        )

    override suspend fun download(user: String): ByteArray? = withContext(Dispatchers.IO) {
        // Uri.encode keeps a user id that holds a slash or space as a single path segment.
        Net.files.newCall(req("profile/photo/${Uri.encode(user)}").get().build())
            .execute().use { r ->
                when (r.code) {
                    200 -> r.body.bytes()
                    // No photo to show.
                    404 -> null
                    else -> throw ServerError("http_${r.code}")
                }
            }
    }

    override suspend fun upload(jpeg: ByteArray): Long = withContext(Dispatchers.IO) {
        Net.files.newCall(
            req("profile/photo")
                .put(jpeg.toRequestBody("image/jpeg".toMediaType()))
                .build()
        ).execute().use { r ->
            val body = try { JSONObject(r.body.string()) } catch (_: JSONException) { JSONObject() }
            // The body is parsed before the status check so that a failed upload can report the
            // server's own error code. A body that is not JSON becomes an empty object, so the
            // code reads like "http_500".
            if (r.code != 200) {
                throw ServerError(body.optString("error").ifEmpty { "http_${r.code}" }, body)
            }
            // optLong gives 0 when the field is missing, so a 200 reply without a positive version
            // still fails.
            body.optLong("photo_version").takeIf { it > 0 }
                ?: throw ServerError("no_photo_version", body)
        }
    }

    override suspend fun remove() {
        withContext(Dispatchers.IO) {
            // Only 204 counts as success here, while upload needs 200.
            Net.files.newCall(req("profile/photo").delete().build()).execute().use { r ->
                if (r.code != 204) {
                    val body = try { JSONObject(r.body.string()) } catch (_: JSONException) { JSONObject() }
                    throw ServerError(body.optString("error").ifEmpty { "http_${r.code}" }, body)
                }
            }
        }
    }
}
