/*
 * Keeps one unfinished sign-in attempt in SharedPreferences so it survives the app being unloaded.
 * save replaces the whole stored attempt, load rebuilds it and wipes the store when required
 * fields are bad, setAttemptsLeft patches the count of the matching attempt, and clear wipes
 * everything.
 */
package galledor.messenger.core

import android.content.SharedPreferences
import galledor.messenger.ui.CodeChannel

/**
 * Незавершённая попытка входа, сохранённая на телефоне.
 *
 * Пишется через `commit` (синхронно): если запись не удалась, после выгрузки
 * приложения номер придётся вводить заново.
 */
class PendingAuth(private val prefs: SharedPreferences) {

    fun save(attempt: Attempt) {
        // Clearing first drops every key from an earlier attempt, so a stale attempts_left or
        // other value cannot leak into the new one.
        val edit = prefs.edit()
            .clear()
            .putString(KEY_AUTH_ID, attempt.authId)
            .putString(KEY_PHONE, attempt.phone)
            .putString(KEY_CHANNEL, attempt.channel.name)
            .putInt(KEY_CODE_LENGTH, attempt.codeLength)
            .putInt(KEY_RESEND_AFTER, attempt.resendAfterSec)
            .putInt(KEY_EXPIRES_IN, attempt.expiresInSec)
            .putLong(KEY_STARTED_AT, attempt.startedAt)
        // A null count leaves the key absent, which load reads back as null rather than zero.
        attempt.attemptsLeft?.let { edit.putInt(KEY_ATTEMPTS_LEFT, it) }
        if (!edit.commit()) {
            CoreLog.e(
                "AUTH",
                "попытку входа не удалось сохранить на телефоне — после выгрузки приложения придётся ввести номер заново",
            )
        }
    }

    /** Текущая попытка, если она цела; иначе `null`, а битые данные чистятся. */
    fun load(): Attempt? {
        val authId = prefs.getString(KEY_AUTH_ID, null) ?: return null
        val phone = prefs.getString(KEY_PHONE, null)
        val channel =
            prefs.getString(KEY_CHANNEL, null)
                ?.let { n -> CodeChannel.entries.find { it.name == n } }
        // A blank phone, a stored name matching no CodeChannel entry, or a missing start time
        // counts as corruption.
        if (phone.isNullOrEmpty() || channel == null || !prefs.contains(KEY_STARTED_AT)) {
            CoreLog.e("AUTH", "сохранённая попытка входа повреждена — удалена")
            clear()
            return null
        }
        // Optional fields fall back: code length to the channel's, resend delay to 60 seconds,
        // expiry to DEFAULT_EXPIRES_IN_SEC; startedAt is known present here.
        return Attempt(
            authId = authId,
            phone = phone,
            channel = channel,
            codeLength = prefs.getInt(KEY_CODE_LENGTH, channel.codeLength),
            resendAfterSec = prefs.getInt(KEY_RESEND_AFTER, 60),
            expiresInSec = prefs.getInt(KEY_EXPIRES_IN, DEFAULT_EXPIRES_IN_SEC),
            startedAt = prefs.getLong(KEY_STARTED_AT, 0L),
            attemptsLeft =
                if (prefs.contains(KEY_ATTEMPTS_LEFT)) prefs.getInt(KEY_ATTEMPTS_LEFT, 0) else null,
        )
    }

    /** Обновить остаток попыток ввода кода. Действует только на попытку с тем же authId. */
    fun setAttemptsLeft(authId: String, n: Int) {
        // The authId check keeps a late update for an older attempt from overwriting the count of
        // a newer one; apply writes asynchronously, unlike save.
        if (prefs.getString(KEY_AUTH_ID, null) == authId) {
            prefs.edit().putInt(KEY_ATTEMPTS_LEFT, n).apply()
        }
    }

    /**
     * Removes every key in the given preferences, not just this class's keys.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    /** Сохраняемая попытка входа. */
    data class Attempt(
        val authId: String,
        val phone: String,
        val channel: CodeChannel,
        val codeLength: Int,
        val resendAfterSec: Int,
        val expiresInSec: Int,
        val startedAt: Long,
        val attemptsLeft: Int?,
    )

    companion object {
        private const val KEY_AUTH_ID = "auth_id"
        private const val KEY_PHONE = "phone"
        private const val KEY_CHANNEL = "channel"
        private const val KEY_CODE_LENGTH = "code_length"
        private const val KEY_RESEND_AFTER = "resend_after"
        private const val KEY_EXPIRES_IN = "expires_in"
        private const val KEY_STARTED_AT = "started_at"
        private const val KEY_ATTEMPTS_LEFT = "attempts_left"
        const val DEFAULT_EXPIRES_IN_SEC = 300
    }
}
