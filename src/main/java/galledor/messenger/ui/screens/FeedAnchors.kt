/*
 * Stores and restores each chat's feed scroll anchor in SharedPreferences under keys prefixed
 * "feedAnchor.". save writes "key|offset" or "bottom". load parses that back and returns null for
 * bottom, missing or malformed values. clearAll lowers accountActive first, so every later save is
 * refused.
 */
package galledor.messenger.ui.screens

import android.content.SharedPreferences
import galledor.messenger.ui.Diagnostics

/**
 * Якорь позиции ленты для каждого чата, хранится в SharedPreferences
 * как "ключ|смещение" или "bottom".
 *
 * accountActive опускается в clearAll(); пока он false, save() ничего не пишет.
 */
object FeedAnchors {
    @Volatile var accountActive = true
    private fun key(chatId: String): String = "feedAnchor.$chatId"

    fun clearAll(prefs: SharedPreferences) {
        accountActive = false
        val keys = prefs.all.keys.filter { it.startsWith("feedAnchor.") }
        // commit writes synchronously, so the entries are gone before the log line runs and before
        // clearAll returns.
        prefs.edit().apply { keys.forEach { remove(it) } }.commit()
        Diagnostics.log("chat.feed", "anchors cleared (${keys.size})")
    }

    fun save(prefs: SharedPreferences, chatId: String, anchor: Pair<String, Int>?): Boolean {
        if (!accountActive) return false
        prefs.edit().putString(
            key(chatId), anchor?.let { "${it.first}|${it.second}" } ?: "bottom",
        ).apply()
        return true
    }

    /** Якорь или null, если «внизу» или запись битая. */
    fun load(prefs: SharedPreferences, chatId: String): Pair<String, Int>? {
        val raw = prefs.getString(key(chatId), null) ?: return null
        if (raw == "bottom") return null
        val idx = raw.lastIndexOf('|')
        // lastIndexOf allows '|' inside the key: "a|b|12" gives key "a|b" and offset 12. A missing
        // bar or an empty key (idx ≤ 0) counts as bad.
        val offset = if (idx <= 0) null else raw.substring(idx + 1).toIntOrNull()
        if (offset == null) {
            Diagnostics.log("chat.feed.error", "bad anchor")
            return null
        }
        return raw.substring(0, idx) to offset
    }
}
