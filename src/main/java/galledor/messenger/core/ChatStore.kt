package galledor.messenger.core

import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONObject

/**
 * Returns null for null, empty or non-ISO-8601 input instead of throwing.
 */
internal fun parseTime(s: String?): Long? {
    if (s.isNullOrEmpty()) return null
    return try {
        Instant.parse(s).toEpochMilli()
    } catch (e: DateTimeParseException) {
        null
    }
}

internal fun isoTime(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/**
 * A missing key and a JSON null both give null, and other values come back as strings.
 */
fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)
