/*
 * Keeps a list of peers whose address-book phone numbers match accounts on the server. A sync
 * starts from a server hint, from a debounced address-book change or from an outside call to
 * request. It reads the book off the main thread and keeps a number-to-name map in pending. It
 * sends the unique numbers to sig in up to ten parts, then apply turns the replies into PeerRef
 * entries, updates names and avatars, writes a JSON cache and publishes to participants. Consent
 * plus the contacts permission is checked again before each stage, and decline or clear stops
 * watching, cancels the running sync and drops the cache.
 */
package galledor.messenger.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import galledor.messenger.ui.PeerRef
import java.io.File
import java.io.IOException
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactsSync(private val ctx: Context, private val sig: ChatLink, private val names: Names, private val scope: CoroutineScope,
                   private val avatars: Avatars? = null,
                   private val consent: ContactsConsentStore = ContactsConsentStore(ctx),
                   private val grantedFn: (() -> Boolean)? = null,
                   private val readBookFn: (() -> Map<String, String>)? = null) {
    /**
     * Filled from the disk cache only when consent is already stored, so matches from the last
     * sync show before a new one finishes.
     */
    val participants = MutableStateFlow<List<PeerRef>>(if (consent.agreed()) cached() else emptyList())
    val consentState = MutableStateFlow(consent.state())
    /**
     * Time in ms of the last request that passed every check, compared with minGapMs for
     * throttling; clear resets it to 0.
     */
    private var last = 0L
    /**
     * Raw book number to contact name from the latest read; apply looks names up by the phone
     * string each match returns, and a miss gives no contact name.
     */
    private var pending = mapOf<String, String>()
    private var partsJob: Job? = null
    private var debounce: Job? = null
    private var observer: ContentObserver? = null

    /**
     * Creates the core directory on every access; cached and clearCache build the same path
     * without creating it.
     */
    private val cacheFile get() = File(File(ctx.filesDir, "core").apply { mkdirs() }, "contacts_cache.json")

    init {
        // Server hints run a sync at most once every 10 seconds.
        sig.on("contacts.hint") { _ -> request("подсказка сервера", 10_000L) }
        if (allowed()) watchBook()
    }

    fun granted(): Boolean =
        grantedFn?.invoke()
            ?: (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED)

    fun allowed() = consent.agreed() && granted()
    val watching get() = observer != null
    @SuppressLint("MissingPermission")
    fun watchBook() {
        // Calling it again while registered does nothing, so only one observer is ever registered.
        if (observer != null) return
        if (!allowed()) {
            CoreLog.i("CONTACTS", "наблюдение за книгой не включаю: ${why()}")
            return
        }
        // Each change cancels the waiting debounce and restarts a 3-second delay, so a burst of
        // edits gives one sync, with a gap of 0 so it is never throttled.
        observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                debounce?.cancel()
                debounce = scope.launch { delay(3_000); request("книга изменилась", 0L) }
            }
        }.also { ctx.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, it) }
    }

    private fun stopWatching() {
        observer?.let { ctx.contentResolver.unregisterContentObserver(it) }
        observer = null
        debounce?.cancel()
        debounce = null
    }

    /**
     * Consent is checked first, so when both consent and permission are missing the consent reason
     * is the one logged.
     */
    private fun why(): String = when {
        !consent.agreed() -> "нет согласия на отправку номеров"
        else -> "нет доступа к контактам"
    }

    /**
     * Does not start watching the book; watchBook has to be called separately.
     */
    fun agree() {
        consent.agree()
        consentState.value = consent.state()
        CoreLog.i("CONTACTS", "contacts.consent agreed v1")
    }
    /**
     * clearCache also empties participants; the stored consent is declined but not wiped, unlike
     * clear.
     */
    fun decline() {
        consent.decline()
        consentState.value = consent.state()
        stopWatching()
        partsJob?.cancel()
        pending = emptyMap()
        clearCache()
        CoreLog.i("CONTACTS", "contacts.consent declined")
    }

    /**
     * Any read or parse failure gives an empty list; entries get a blank name and their color from
     * names.
     */
    private fun cached(): List<PeerRef> = try {
        val f = File(File(ctx.filesDir, "core"), "contacts_cache.json")
        if (!f.exists()) emptyList() else {
            val a = JSONArray(f.readText())
            (0 until a.length()).map { val o = a.getJSONObject(it); val uid = o.getString("user_id")
                PeerRef(uid, "", null, names.peerColor(uid), phoneE164 = o.optString("phone").ifEmpty { null }, active = o.optBoolean("active")) }
        }
    } catch (e: Throwable) {
        CoreLog.e("CONTACTS", "кэш списка не читается (${e.message}) — жду новую сверку")
        emptyList()
    }

    /**
     * Only IOException is caught, and a failed write leaves the old cache file as it was.
     */
    private fun saveCache(list: List<PeerRef>) {
        val a = JSONArray(); list.forEach { a.put(JSONObject().put("user_id", it.userId).put("phone", it.phoneE164.orEmpty()).put("active", it.active)) }
        try { cacheFile.writeText(a.toString()) }
        catch (e: IOException) { CoreLog.e("CONTACTS", "кэш списка не записан: ${e.message}") }
    }

    @SuppressLint("MissingPermission")
    fun request(reason: String, minGapMs: Long) {
        if (!allowed()) {
            CoreLog.i("CONTACTS", "сверка ($reason) не выполняется: ${why()} — книга не читается, номера не отправляются")
            return
        }
        // Returns before last is set, so a sync skipped for lack of a user id is not throttled
        // later.
        if (sig.userId.value == null) {
            CoreLog.i("CONTACTS", "сверка ($reason) отложена: нет связи — будет при подключении")
            return
        }
        // With a 10,000 ms gap, a hint at t=0 sets last, a hint at t=4,000 is dropped and one at
        // t=10,000 runs.
        if (System.currentTimeMillis() - last < minGapMs) return
        last = System.currentTimeMillis()
        scope.launch {
            // Consent can be withdrawn while the coroutine waits, so it is checked again before
            // reading and again before sending.
            if (!allowed()) {
                CoreLog.i("CONTACTS", "сверка ($reason) отменена до чтения книги: ${why()}")
                return@launch
            }
            // If readBookFn returns null, readBook runs instead; a null from readBook means the
            // read failed and the sync ends.
            val book = withContext(Dispatchers.IO) { readBookFn?.invoke() ?: readBook() } ?: return@launch
            if (!allowed()) {
                CoreLog.i("CONTACTS", "сверка ($reason) отменена до отправки: ${why()}")
                return@launch
            }
            pending = book
            CoreLog.i("CONTACTS", "сверка ($reason): номеров ${book.size}")
            sendInParts(book.keys.toList())
        }
    }

    @SuppressLint("MissingPermission")
    private fun readBook(): Map<String, String>? = try {
        val book = HashMap<String, String>()
        ctx.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME), null, null, null)
            ?.use { while (it.moveToNext()) it.getString(0)?.let { num -> book[num] = it.getString(1) ?: "" }
            }
        book
    } catch (e: Throwable) {
        CoreLog.e("CONTACTS", "книга не прочитана: ${e.javaClass.simpleName} ${e.message}")
        null
    }

    private fun sendInParts(raw: List<String>) {
        val chunk = 5_000; val maxParts = 10
        val seen = HashSet<String>(); val numbers = ArrayList<String>()
        // Sorting fixes which duplicate wins: "+7 912 345-67-89" and "8 912 345 67 89" both reduce
        // to "123456789", and "+7…" sorts first because '+' comes before '8', so it is kept. The
        // raw string is sent, and entries with no digits are dropped.
        for (rawNumber in raw.sorted()) {
            // numbers sharing the same last 9 digits are sent only once
            val candidate = rawNumber.filter { it.isDigit() }
            val phone = if (candidate.length >= 9) candidate.takeLast(9) else candidate
            if (phone.isNotEmpty() && seen.add(phone)) numbers.add(rawNumber)
        }
        // Ceiling division capped at 10, at least 1: 12,001 numbers give (12,001+4,999)/5,000 = 3
        // parts, 60,000 give 10 and the last 10,000 are never sent, and an empty list still sends
        // one empty part.
        val parts = min(maxParts, maxOf(1, (numbers.size + chunk - 1) / chunk))
        if (numbers.size > chunk * maxParts) CoreLog.i("CONTACTS", "ВНИМАНИЕ: номеров ${numbers.size} — больше 50 000, сверяются первые 50 000")
        // A new sync cancels the one in flight, so only the newest results reach apply.
        partsJob?.cancel()
        partsJob = scope.launch {
            val all = mutableListOf<JSONObject>()
            for (i in 0 until parts) {
                // Both bounds are clamped to the list size, so the single part of an empty list is
                // the empty range 0..0.
                val batch = numbers.subList(min(chunk * i, numbers.size), min(chunk * (i + 1), numbers.size))
                if (!allowed()) {
                    CoreLog.i("CONTACTS", "сверка остановлена перед частью ${i + 1}/$parts: ${why()}")
                    return@launch
                }
                // A ServerError in any part ends the whole run, drops the matches already gathered
                // and leaves participants unchanged; other exceptions are not caught here.
                try {
                    val r = sig.request(JSONObject().put("type", "contacts.match")
                        .put("phones", JSONArray(batch)).put("part", i).put("parts", parts), 30_000L)
                    r.optJSONArray("matches")?.let { a -> for (k in 0 until a.length()) all.add(a.getJSONObject(k)) }
                } catch (e: ServerError) {
                    CoreLog.e("CONTACTS", "сверка, часть ${i + 1}/$parts: ${e.code} — список не меняю");
                    return@launch
                }
            }
            CoreLog.i("CONTACTS", "сверка: без дублей ${numbers.size} номеров, частей $parts")
            apply(all)
        }
    }

    private fun apply(matches: List<JSONObject>) {
        // Only consent is checked here, not the permission, so a reply that arrives after decline
        // or clear is dropped.
        if (!consent.agreed()) {
            CoreLog.i("CONTACTS", "ответ сверки пришёл после отказа или стирания — не сохраняю")
            return
        }
        val contactNames = HashMap<String, String>()
        val profileNames = HashMap<String, String>()
        val list = matches.mapNotNull { o ->
            val uid = o.optString("user_id").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val phone = o.optString("phone").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            pending[phone]?.takeIf { it.isNotEmpty() }?.let { contactNames[uid] = it }
            o.optString("display_name").takeIf { it.isNotEmpty() }?.let { profileNames[uid] = it }
            // A name_color key holding an empty string passes null to setColor.
            if (o.has("name_color")) names.setColor(uid, o.optString("name_color").takeIf { it.isNotEmpty() })
            avatars?.ensure(uid, o.optLong("photo_version"))
            // Read after setColor, so a color sent by the server is already applied.
            val color = names.peerColor(uid)
            PeerRef(uid, profileNames[uid] ?: "", null, color,
                phoneE164 = phone, active = o.optBoolean("active"))
        }
        names.setBookNames(contactNames)
        names.mergeProfileNames(profileNames)
        // The cache is written before publishing, so the next start shows the same list.
        saveCache(list)
        CoreLog.i("CONTACTS", "совпадений: ${list.size}, подключены: ${list.count { it.active }}")
        participants.value = list
    }

    private fun clearCache() {
        participants.value = emptyList()
        val f = File(File(ctx.filesDir, "core"), "contacts_cache.json")
        if (f.exists() && !f.delete()) CoreLog.e("CONTACTS", "кэш совпадений не удалён")
    }

    /**
     * Unlike decline, this also wipes the stored consent and resets the throttle, so the next
     * request is not throttled.
     */
    fun clear() {
        stopWatching()
        partsJob?.cancel()
        pending = emptyMap()
        last = 0L
        clearCache()
        consent.wipe()
        consentState.value = consent.state()
    }
}
