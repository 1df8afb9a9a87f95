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
import galledor.messenger.ui.AuthError
import galledor.messenger.ui.CodeChannel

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

/*
 * Maps a failed auth request to the AuthError the sign-in screen shows. A ServerError is sorted by
 * its code string, and some cases carry a number or the channel, read from the body or the
 * argument. Any other throwable becomes Network. Both branches log under AUTH first, so the raw
 * server code stays in the log even when the screen shows a general reason.
 */
/** Код ошибки сервера → понятная причина на экране входа. */
fun authError(
    e: Throwable,
    channel: CodeChannel? = null,
): AuthError =
    when (e) {
        is ServerError -> {
            // The body's message field is appended in parentheses only when it is present, so
            // message "x" logs "code (x)"; otherwise nothing is added.
            val extra = e.body.str("message")?.let { " ($it)" }.orEmpty()
            CoreLog.e("AUTH", "ответ сервера: ${e.code}$extra")
            // Numbers read from the body default to 0 when the field is missing, and any code not
            // listed here falls back to Network.
            when (e.code) {
                "delivery_failed" -> AuthError.DeliveryFailed
                "rate_limited" -> AuthError.RateLimited(e.body.optInt("retry_after", 0))
                "too_many_attempts" -> AuthError.TooManyAttempts
                "code_invalid" -> AuthError.CodeInvalid(e.body.optInt("attempts_left", 0))
                "auth_not_found" -> AuthError.AuthNotFound
                "service_unavailable" -> AuthError.ServiceUnavailable

                // Канал отправки кода выключен. Если вызывающий код канал
                // не передал (null) — считаем, что это Telegram.
                "channel_disabled" -> AuthError.ChannelDisabled(channel ?: CodeChannel.TELEGRAM)

                "phone_blocked" -> AuthError.Unknown(T("К сожалению, на этот номер нельзя активировать приложение в автоматическом режиме. Обратитесь к разработчику.", "Sorry, this number cannot be activated automatically. Please contact the developer."))
                "code_expired" -> AuthError.CodeExpired
                "no_telegram" -> AuthError.NoTelegram
                "not_admitted" -> AuthError.NotAdmitted
                "user_limit" -> AuthError.Unknown(T("Сейчас в приложении максимальное число участников. Напишите тому, кто вас пригласил.", "The app has reached its member limit. Please write to the person who invited you."))
                "provider_failed" -> AuthError.ProviderFailed
                "invite_invalid" -> AuthError.InviteInvalid(e.body.optInt("attempts_left", 0))
                "invite_required" -> AuthError.InviteRequired
                "bad_phone" -> AuthError.InvalidPhone // номер отбракован сервером
                else -> AuthError.Network
            }
        }
        else -> {
            CoreLog.e("AUTH", "сеть: ${e.javaClass.simpleName} ${e.message ?: ""}")
            AuthError.Network
        }
    }
