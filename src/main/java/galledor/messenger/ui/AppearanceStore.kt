/*
 * Keeps the user's theme, wallpaper, language and reaction choices in private shared preferences
 * and exposes each one as a StateFlow. Every setter updates its flow first and then saves the
 * value in the background with apply. At startup, values are read from their saved names, and
 * unknown names fall back to defaults or the device locale. Language changes are pushed to L both
 * at construction and on every set.
 */
package galledor.messenger.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.util.Locale

class AppearanceStore(context: Context) {
    private val prefs = context.getSharedPreferences("galledor.ui.appearance", Context.MODE_PRIVATE)
    private val _theme = MutableStateFlow(enumOr(prefs.getString("theme", null), ThemeKind.SYSTEM))
    private val _wallpaper = MutableStateFlow(enumOr(prefs.getString("wallpaper", null), Wallpaper.SKY))
    /**
     * A saved language always wins, even an invalid one, which becomes RU; the locale decides only
     * when nothing is saved, so a locale with country KZ gives RU.
     */
    private val _language = MutableStateFlow(prefs.getString("language", null)?.let {
        enumOr(it, AppLanguage.RU)
    } ?: run {
        val locale = Locale.getDefault()
        if (locale.language == "ru" || locale.country in setOf("RU", "BY", "KZ")) AppLanguage.RU else AppLanguage.EN
    })
    /**
     * Null until the user picks a language or a known code is saved; while it is null,
     * overridePhoneLanguage may keep replacing the phone-derived value.
     */
    private var firstChoice = prefs.getString("firstLanguage", null)?.let { name -> FirstLang.entries.find { it.code == name } }
    private val _firstLanguage = MutableStateFlow(firstChoice ?: FirstLang.fromPhone(Locale.getDefault().language))
    val firstLanguage: StateFlow<FirstLang> = _firstLanguage
    private val _reactionCounts = MutableStateFlow(loadCounts())
    val theme: StateFlow<ThemeKind> = _theme
    val wallpaper: StateFlow<Wallpaper> = _wallpaper
    val language: StateFlow<AppLanguage> = _language
    val reactionCounts: StateFlow<Map<String, Int>> = _reactionCounts

    /**
     * Sets L to the loaded language so strings match before any setter runs.
     */
    init { L.language = _language.value }

    fun setTheme(t: ThemeKind) { _theme.value = t; prefs.edit().putString("theme", t.name).apply() }
    fun setWallpaper(w: Wallpaper) { _wallpaper.value = w; prefs.edit().putString("wallpaper", w.name).apply() }
    fun setLanguage(l: AppLanguage) { L.language = l; _language.value = l; prefs.edit().putString("language", l.name).apply() }

    fun chooseFirstLanguage(l: FirstLang) {
        firstChoice = l
        _firstLanguage.value = l
        prefs.edit().putString("firstLanguage", l.code).apply()
        // Every choice other than RU makes the app language EN.
        setLanguage(if (l == FirstLang.RU) AppLanguage.RU else AppLanguage.EN)
        // Logged after setLanguage, so app= shows the new value.
        Diagnostics.log("language.switch", l.code + " app=" + _language.value.name.lowercase())
    }

    fun overridePhoneLanguage(code: String) {
        if (firstChoice == null) _firstLanguage.value = FirstLang.fromPhone(code)
    }

    fun noteReaction(emoji: String) {
        // Changing a copy and assigning it gives the StateFlow a new map, so collectors see the
        // change.
        val next = _reactionCounts.value.toMutableMap()
        next[emoji] = (next[emoji] ?: 0) + 1
        _reactionCounts.value = next
        prefs.edit().putString("reactions", JSONObject(next).toString()).apply()
    }

    // Most used reactions first, then the defaults not yet used, at most seven.
    val quickReactions: List<String>
        get() {
            // Equal counts are ordered by key; with only 🙏 used five times, the result is 🙏
            // followed by the six other defaults in list order.
            val ranked = _reactionCounts.value.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .map { it.key }
            return ranked
                .plus(DEFAULT_REACTIONS.filterNot { it in ranked })
                .take(7)
        }

    /**
     * Corrupt JSON or a value that isn't a number gives an empty map instead of failing
     * construction.
     */
    private fun loadCounts(): Map<String, Int> = runCatching {
        val json = JSONObject(prefs.getString("reactions", "{}")!!)
        json.keys().asSequence().associateWith { json.getInt(it) }
    }.getOrDefault(emptyMap())

    companion object {
        val DEFAULT_REACTIONS = listOf("👍", "❤️", "😂", "😮", "🙏", "😢", "✅")

        // Looks up an enum constant by name; unknown names are logged and give the fallback.
        private inline fun <reified T : Enum<T>> enumOr(value: String?, fallback: T): T =
            value?.let { name ->
                enumValues<T>().firstOrNull { it.name == name } ?: run {
                    Diagnostics.log("appearance.unknown", T::class.simpleName + "=" + name)
                    fallback
                }
            } ?: fallback
    }
}
