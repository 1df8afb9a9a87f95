package galledor.messenger.core

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import galledor.messenger.ui.AppLanguage
import galledor.messenger.ui.L

/**
 * Общие HTTP-клиенты с таймаутами.
 */
object Net {
    /** Обычные запросы к API. */
    val api: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Файлы: больше таймауты чтения и записи. */
    val files: OkHttpClient = api.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** WebSocket: без таймаута чтения, соединение держит пинг каждые 15 с. */
    val ws: OkHttpClient = api.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
}

/** Выбор языка одной строкой: T("по-русски", "in English"). Без ключей ресурсов. */
fun T(ru: String, en: String): String = if (L.language == AppLanguage.RU) ru else en

/** Код текущего языка: "ru" или "en". */
val langCode: String get() = if (L.language == AppLanguage.RU) "ru" else "en"
