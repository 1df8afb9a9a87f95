/*
 * Keeps per-contact strings in one private SharedPreferences file, with each map stored as a JSON
 * string under its own key and loaded once at construction. Lookups are served from memory. Every
 * change is written through MapStore.save or the myPhone setter, and both bump the version flow so
 * observers reread.
 */
package galledor.messenger.core

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import org.json.JSONObject
import galledor.messenger.ui.NameColor

/**
 * Имена контактов: из книги ([bookName]) и из профилей ([profileName]),
 * а также телефоны и цвета собеседников. Всё хранится в SharedPreferences.
 */
class Names(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("core.names", Context.MODE_PRIVATE)

    /** Растёт при каждом изменении — по ней UI перечитывает имена. */
    private val _version = MutableStateFlow(0L)
    /**
     * Only ever increases: by one per saved change, per myPhone write and per touch call.
     */
    val version: StateFlow<Long> = _version

    // ── Книга и профили ───────────────────────────────────────────────────────

    private val book = MapStore("contactNames.v1")
    private val profile = MapStore("profileNames")

    fun bookName(id: String): String? = book.get(id)

    /**
     * Replaces the whole book, so ids missing from m are dropped. mergeProfileNames only adds or
     * overwrites.
     */
    fun setBookNames(m: Map<String, String>) = book.replaceAll(m)

    fun profileName(id: String): String? = profile.get(id)
    fun setProfileName(id: String, n: String) = profile.set(id, n)
    fun mergeProfileNames(m: Map<String, String>) = profile.merge(m)

    // ── Телефон собеседника ───────────────────────────────────────────────────

    private val phones = MapStore("peerPhones")
    fun phone(id: String): String? = phones.get(id)
    /**
     * An empty phone is ignored rather than clearing the stored one.
     */
    fun setPhone(id: String, p: String) { if (p.isNotEmpty()) phones.set(id, p) }

    // ── Цвет имени: переопределение или null ──────────────────────────────────

    private val colors = MapStore("nameColors")

    fun color(id: String): NameColor? {
        val s = colors.get(id) ?: return null
        // Matches entry names case-insensitively. An unknown stored string yields null, so
        // peerColor falls back to stableColor.
        return NameColor.entries.firstOrNull { it.name.equals(s, ignoreCase = true) }
    }

    fun setColor(id: String, c: String?) = colors.set(id, c)

    /**
     * Своё переопределение — или [stableColor] по id.
     */
    fun peerColor(id: String): NameColor =
        color(id) ?: stableColor(id)

    // ── Свой телефон ──────────────────────────────────────────────────────────

    var myPhone: String?
        get() = prefs.getString("myPhone", null)
        set(v) = prefs.edit {
            // Null removes the key. The version is bumped even when the value did not change.
            if (v == null) remove("myPhone") else putString("myPhone", v)
        }.also { _version.value++ }

    /** Поднять версию, чтобы UI перечитал имена. */
    fun touch() { _version.value++ }

    /** Стереть всё, включая свой телефон. */
    fun clearAll() {
        book.clear(); profile.clear(); phones.clear(); colors.clear()
        myPhone = null
    }

    companion object {
        /** Цвет, выводимый из id: для одного id всегда один и тот же. */
        fun stableColor(id: String): NameColor {
            val entries = NameColor.entries
            var h = 0L
            // Rolling hash masked to 31 bits after each step so it stays non-negative. For "ab":
            // 0*31+97=97, then 97*31+98=3105.
            id.codePoints().forEach { h = (h * 31 + it) and 0x7fffffffL }
            // The remainder picks the entry; with eight entries, 3105 gives index 1.
            return entries[(h % entries.size).toInt()]
        }
    }

    /**
     * Map, хранимая одной JSON-строкой в prefs; каждое сохранение поднимает версию.
     */
    private inner class MapStore(private val pref: String) {
        /**
         * Loaded eagerly, so prefs must be declared before the MapStore fields; otherwise load
         * would read an uninitialized field.
         */
        private var map: MutableMap<String, String> = load()

        private fun load(): MutableMap<String, String> {
            val s = prefs.getString(pref, null) ?: return mutableMapOf()
            return try {
                val o = JSONObject(s)
                o.keys().asSequence().associateWithTo(mutableMapOf()) { o.getString(it) }
            } catch (e: JSONException) {
                // Unreadable JSON yields an empty map, and the bad string stays in prefs until the
                // next save overwrites it.
                CoreLog.e("NAMES", "$pref не читается — начинаю с пустого")
                mutableMapOf()
            }
        }

        private fun save() {
            prefs.edit { putString(pref, JSONObject(map).toString()) }
            _version.value++
        }

        fun get(k: String): String? = map[k]

        fun set(k: String, v: String?) {
            if (k.isEmpty()) return
            // An unchanged value, including null for a missing key, skips the write and the
            // version bump.
            if (map[k] == v) return
            if (v == null) map.remove(k) else map[k] = v
            save()
        }

        /** Заменить целиком; если ничего не поменялось — не сохраняем. */
        fun replaceAll(m: Map<String, String>) {
            if (m == map) return
            // Stores a copy, so later edits to the caller's map do not leak in.
            map = m.toMutableMap()
            save()
        }

        fun merge(m: Map<String, String>) {
            if (m.isEmpty()) return
            // save runs even when every pair was already present.
            map.putAll(m)
            save()
        }

        fun clear() { if (map.isNotEmpty()) { map.clear(); save() } }
    }
}
