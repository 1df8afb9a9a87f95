package galledor.messenger.core

import org.json.JSONObject

/**
 * Ошибка сервера: код, тело ответа и сообщение (если сообщение пустое — код).
 */
class ServerError(
    val code: String,
    val body: JSONObject = JSONObject(),
    message: String = ""
) : Exception(message.ifEmpty { code })
