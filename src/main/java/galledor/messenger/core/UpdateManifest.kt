/*
 * Turns the text of latest.json into a validated UpdateManifest and gives helpers to check a
 * download link and hash a downloaded file. parse reads each required field through parseLong or
 * parseString, which throw UpdateManifestError on a missing, null or wrongly typed value. It then
 * checks ranges, the sha256 format and the URL scheme through secureUrl, and builds the manifest
 * only when every check passes. sha256Of produces lowercase hex in the same form that parse
 * stores, so the two strings can be compared directly.
 */
package galledor.messenger.core

import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

/**
 * Манифест обновления из `latest.json`: версия сборки, ссылка на файл,
 * его размер и проверочная сумма.
 *
 * Ожидаемые поля `latest.json`:
 * ```
 * { "versionCode": 5, "versionName": "0.5",
 *   "url": "https://…/app.zip",
 *   "sha256": "<64 hex>", "size_bytes": 21400000 }
 * ```
 */
data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
) {
    /** Это обновление новее стоящей сборки? (по `versionCode`) */
    fun newerThan(ownVersionCode: Long): Boolean = versionCode > ownVersionCode

    companion object {
        /**
         * Matches only lowercase hex, and Regex.matches requires the whole string to match, so
         * exactly 64 characters are needed.
         */
        private val HEX64 = Regex("[0-9a-f]{64}")

        /**
         * Разбор `latest.json` с проверкой всех полей; все поля обязательны.
         *
         * @param plainHttpOk разрешён ли голый http для данного хоста
         *   (по умолчанию — никогда).
         * @throws UpdateManifestError не-JSON, нет/плохое поле, url не https.
         */
        fun parse(text: String, plainHttpOk: (String) -> Boolean = { false }): UpdateManifest {
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw UpdateManifestError("latest.json не JSON: ${e.message}")
            }
            // takeIf yields null for zero or negative values, so a versionCode of 0 or -1 reaches
            // the elvis operator and is rejected.
            val versionCode = parseLong(json, "versionCode").takeIf { it > 0 }
                ?: throw UpdateManifestError("latest.json: versionCode не больше 0")
            val sizeBytes = parseLong(json, "size_bytes").takeIf { it > 0 }
                ?: throw UpdateManifestError("latest.json: size_bytes не больше 0")
            // Lowercasing before the check lets uppercase hex pass and stores it in the same form
            // that sha256Of returns.
            val sha256 = parseString(json, "sha256").lowercase()
            if (!HEX64.matches(sha256)) {
                throw UpdateManifestError("latest.json: sha256 — не 64 шестнадцатеричных знака")
            }
            val url = parseString(json, "url")
            // The URL is parsed here only so the error message can show its scheme and host;
            // secureUrl parses it again on its own.
            val parsed = try {
                URI(url)
            } catch (e: URISyntaxException) {
                throw UpdateManifestError("latest.json: url не разобран (${e.message})")
            }
            if (!secureUrl(url, plainHttpOk)) {
                throw UpdateManifestError("latest.json: url не https — ${parsed.scheme}://${parsed.host}")
            }
            val versionName = parseString(json, "versionName")
            return UpdateManifest(versionCode, versionName, url, sha256, sizeBytes)
        }

        /** Целое поле из JSON (Int или Long), иначе ошибка. */
        private fun parseLong(json: JSONObject, key: String): Long {
            // A missing key and an explicit JSON null are both treated as an absent field.
            if (!json.has(key) || json.isNull(key)) throw UpdateManifestError("latest.json: нет поля $key")
            val value = json.get(key)
            // Only Int or Long values pass, so a quoted number such as "5" or a fractional value
            // such as 5.5 is rejected.
            if (value !is Int && value !is Long) {
                throw UpdateManifestError("latest.json: $key — не целое ($value)")
            }
            return (value as Number).toLong()
        }

        /** Непустое строковое поле из JSON, иначе ошибка. */
        private fun parseString(json: JSONObject, key: String): String {
            if (!json.has(key) || json.isNull(key)) throw UpdateManifestError("latest.json: нет поля $key")
            val value = json.get(key)
            // Whitespace-only strings are rejected, but an accepted value is returned untrimmed.
            return if (value is String && value.isNotBlank()) value
            else throw UpdateManifestError("latest.json: $key — не строка или пусто")
        }

        /**
         * Проверка URL: https с непустым хостом — всегда ок; голый http — только
         * если [plainHttpOk] разрешает хост; всё остальное — нет.
         */
        fun secureUrl(url: String, plainHttpOk: (String) -> Boolean): Boolean {
            val parsed = try {
                URI(url)
            } catch (e: URISyntaxException) {
                return false
            }
            val host = parsed.host
            if (host.isNullOrEmpty()) return false
            // Scheme matching is case-sensitive, so an uppercase "HTTPS" scheme falls through to
            // the else branch.
            return when (parsed.scheme) {
                "https" -> true
                "http" -> plainHttpOk(host)
                else -> false
            }
        }

        /** SHA-256 файла строкой hex маленькими буквами. */
        fun sha256Of(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // The file is read in 64 KiB chunks, so it is never fully held in memory, and use
            // closes the stream even if reading throws.
            FileInputStream(file).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte, including negative ones, formats as two hex digits, so a 32-byte digest
            // becomes 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
