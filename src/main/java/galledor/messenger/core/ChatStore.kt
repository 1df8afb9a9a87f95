package galledor.messenger.core

import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONObject
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.io.IOException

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

/*
 * Keeps a messenger's chat history in memory and mirrors it to JSON files in one directory: a
 * conversation list plus one message file per peer. The constructor creates the directory and
 * loads everything. After that, each mutating method changes the in-memory maps and at once
 * rewrites the affected file through write, which refuses any file that failed to read at startup.
 * Three structures share state: conversations keyed by peer, messages per peer, and where, which
 * maps a message id to its peer, so lookups by id go through where and then messages. Insert and
 * pin changes are undone in memory when the file write fails, while update and remove keep the
 * memory change and report failure only through their return value.
 */
/**
 * Хранилище переписки в файлах приватной зоны. Формат JSON.
 *
 * Раскладка: conversations.json + отдельный msg_<peer>.json на каждую переписку, чтобы
 * не перезаписывать весь архив при каждом сообщении.
 *
 * Все методы синхронные — вызывать с одной потоковой дорожки.
 */
class ChatStore(val dir: File) {
    /**
     * Insertion-ordered map keyed by peer. saveConversations writes entries in this order and load
     * refills it in file order, so the order survives a restart. It is public and mutable, so
     * callers can change it without any save.
     */
    val conversations = linkedMapOf<String, StoredConversation>()
    /**
     * Lists loaded from disk keep file order. Insert and keepInMemoryAsFailed re-sort by sentAt
     * after every add.
     */
    private val messages = HashMap<String, MutableList<StoredMessage>>() // peer -> по времени
    /**
     * Reverse index used by find, update, setPin and remove. Insert also checks it for duplicate
     * ids across all peers, not just within one peer.
     */
    private val where = HashMap<String, String>() // messageId -> peer

    // Файлы, которые не удалось прочитать при запуске. Их нельзя записывать:
    // write() — атомарная замена, она стёрла бы единственную копию истории,
    // от которой ещё остаётся шанс вытащить переписку.
    val unreadable = HashSet<String>()

    /**
     * load runs even when the directory could not be created. In that case the listing yields
     * nothing and every file reads as missing, so the store starts empty instead of failing.
     */
    init {
        if (!dir.isDirectory && !dir.mkdirs()) {
            CoreLog.e("CHAT", "папка истории не создана: ${dir.name}")
        }
        load()
    }

    /**
     * Returns null both for a missing file and for an I/O failure, but only the failure is
     * recorded in unreadable. A missing file may therefore be created later, while a failed one
     * stays write-protected.
     */
    private fun readText(name: String): String? {
        val f = File(dir, name)
        if (!f.exists()) return null
        return try {
            AtomicFile(f).readFully().toString(Charsets.UTF_8)
        } catch (e: IOException) {
            // «нет файла» и «не удалось прочитать» — разные события, и смешивание
            // превратило бы ошибку в тихое исчезновение переписки
            CoreLog.e("CHAT", "чтение $name: ${e.message} — файл НЕ будет перезаписан")
            unreadable.add(name)
            null
        }
    }

    /**
     * The conversation list is read first so that its peers can name message files and claim files
     * whose arrays hold no messages.
     */
    private fun load() {
        readText("conversations.json")?.let { text ->
            try {
                val a = JSONArray(text)
                for (i in 0 until a.length()) {
                    // A missing peer makes convFrom throw, which abandons the remaining entries.
                    // Conversations parsed before it stay in the map, and the file is still marked
                    // unreadable.
                    val c = convFrom(a.getJSONObject(i))
                    conversations[c.peer] = c
                }
            } catch (e: JSONException) {
                CoreLog.e("CHAT", "conversations.json не разобран: ${e.message} — файл НЕ будет перезаписан")
                unreadable.add("conversations.json")
            }
        }
        // Файлы читаются сами, а не по списку из conversations.json: переписка,
        // которой нет в списке бесед, иначе осталась бы недоступной.
        val listed = (dir.list() ?: emptyArray())
            .filter { it.startsWith("msg_") && it.endsWith(".json") }.toSortedSet()
        // и файлы, упомянутые в списке бесед, но в каталоге не найденные
        listed.addAll(conversations.keys.map { fileOf(it) })
        // Example: peer bob is listed but has no file on disk. msg_bob.json is still in the set,
        // readText returns null, and the loop moves on without marking it unreadable.
        for (file in listed) {
            val text = readText(file) ?: continue
            try {
                val a = JSONArray(text)
                val list = (0 until a.length()).map { msgFrom(a.getJSONObject(it)) }.toMutableList()
                // The peer is taken from the first message. An empty array falls back to the
                // listed conversation whose file name matches. An empty file that no conversation
                // matches is skipped and loads nothing.
                val peer = list.firstOrNull()?.peer
                    ?: conversations.keys.firstOrNull { fileOf(it) == file }
                    ?: continue
                // Assigned only after the whole array parsed, so a broken file leaves no partial
                // messages in memory or in where.
                messages[peer] = list
                list.forEach { where[it.id] = peer }
                // A recovered entry gets zero unread, not muted, no draft, and the sentAt of the
                // last message in file order. It is not saved here; it reaches conversations.json
                // on the next saveConversations.
                if (conversations[peer] == null) {
                    // Файл сообщений есть, а в списке бесед переписки нет —
                    // восстанавливаем её запись по последнему сообщению.
                    conversations[peer] = StoredConversation(
                        peer, 0, false, null, list.lastOrNull()?.sentAt ?: System.currentTimeMillis())
                    CoreLog.e("CHAT", "переписка $file не значилась в списке — восстановлена из файла")
                }
            } catch (e: JSONException) {
                CoreLog.e("CHAT", "$file не разобран: ${e.message} — файл НЕ будет перезаписан")
                unreadable.add(file)
            }
        }
        // where.size counts distinct ids, so an id that appears in two files is counted once.
        CoreLog.i("CHAT", "загружено переписок ${conversations.size}, сообщений ${where.size}, нечитаемых файлов ${unreadable.size}")
    }

    /**
     * The guard runs before anything is opened. AtomicFile writes to a separate file and only
     * finishWrite replaces the old one, so after failWrite the previous contents remain intact.
     */
    private fun write(name: String, text: String): Boolean {
        if (name in unreadable) {
            CoreLog.e("CHAT", "ОТКАЗ записи $name: файл не прочитан при запуске, перезапись стёрла бы историю")
            return false
        }
        val f = AtomicFile(File(dir, name))
        val out = try {
            f.startWrite()
        } catch (e: IOException) {
            CoreLog.e("CHAT", "запись $name: ${e.message}")
            return false
        }
        return try {
            out.write(text.toByteArray(Charsets.UTF_8))
            f.finishWrite(out)
            true
        } catch (e: IOException) {
            f.failWrite(out)
            CoreLog.e("CHAT", "запись $name: ${e.message}")
            false
        }
    }

    /**
     * Every character other than letters, digits, underscore, dot and hyphen becomes an
     * underscore, so peer "a b/c" maps to msg_a_b_c.json. load matches files back to peers through
     * this same function.
     */
    private fun fileOf(peer: String) = "msg_${peer.replace(Regex("[^A-Za-z0-9_.-]"), "_")}.json"

    /**
     * Rewrites the whole list on every call. It returns false when the file is protected or the
     * write fails, and leaves memory unchanged either way.
     */
    fun saveConversations(): Boolean = write("conversations.json",
        JSONArray().apply { conversations.values.forEach { put(convJson(it)) } }.toString())

    /**
     * A peer with no messages gets an empty array written, not a deleted file.
     */
    fun saveMessages(peer: String): Boolean {
        val list = messages[peer] ?: emptyList<StoredMessage>()
        return write(fileOf(peer), JSONArray().apply { list.forEach { put(msgJson(it)) } }.toString())
    }

    fun list(peer: String): List<StoredMessage> = messages[peer] ?: emptyList()

    /** Файл переписки не прочитан при запуске — запись в него будет отклонена. */
    fun isUnreadable(peer: String): Boolean = fileOf(peer) in unreadable
    fun all(): List<StoredMessage> = messages.values.flatten()
    /**
     * Looks the id up in where, then scans only that peer's list.
     */
    fun find(id: String): StoredMessage? = where[id]?.let { peer -> messages[peer]?.find { it.id == id } }

    /**
     * Saves only when it actually creates an entry, with zero unread and updatedAt set to now. The
     * save result is ignored.
     */
    fun ensure(peer: String) {
        if (conversations[peer] == null) {
            conversations[peer] = StoredConversation(peer, 0, false, null, System.currentTimeMillis())
            saveConversations()
        }
    }

    /**
     * Always rewrites the list, even when f returns an unchanged value. The result is only the
     * outcome of that save.
     */
    fun updateConversation(peer: String, f: (StoredConversation) -> StoredConversation): Boolean {
        ensure(peer)
        conversations[peer] = f(conversations.getValue(peer))
        return saveConversations()
    }

    /** Результат вставки: вставлено / уже есть / запись в файл не удалась. На FAILED
     * сообщения в файле нет; в памяти его можно оставить через [keepInMemoryAsFailed]. */
    enum class Insert { INSERTED, DUPLICATE, FAILED }

    /** Новое сообщение. Файл согласуется с памятью. */
    fun insert(m: StoredMessage): Insert {
        // ensure runs before the duplicate check, so even a DUPLICATE insert can create and save a
        // conversation entry.
        ensure(m.peer)
        if (m.id in where) return Insert.DUPLICATE
        val list = messages.getOrPut(m.peer) { mutableListOf() }
        list.add(m)
        // sortBy is stable, so messages with equal sentAt keep arrival order and the new one lands
        // after them.
        if (list.size > 1) list.sortBy { it.sentAt } // чат всегда по времени
        // On failure the new message is removed by id; the duplicate check guarantees no other
        // entry shares it. where is set only after a successful write, so a FAILED id stays
        // unknown to find and can be inserted again.
        if (!saveMessages(m.peer)) {
            // изменение отменяем целиком, чтобы память не расходилась с файлом
            list.removeAll { it.id == m.id }
            return Insert.FAILED
        }
        where[m.id] = m.peer
        // updatedAt becomes the current time, not the message's sentAt. A failed list save does
        // not change the INSERTED result.
        updateConversation(m.peer) { it.copy(updatedAt = System.currentTimeMillis()) }
        return Insert.INSERTED
    }

    /** Файл недоступен → добавить в память с состоянием failed, чтобы пользователь
     * видел, что его действие не получило подтверждения сохранения. */
    fun keepInMemoryAsFailed(m: StoredMessage) {
        // Nothing is written here. Because the id enters where, a later insert of the same message
        // returns DUPLICATE, and any later save of this peer's file writes the copy out with state
        // failed.
        val list = messages.getOrPut(m.peer) { mutableListOf() }
        list.add(m.copy(state = "failed", failReason = "storage"))
        if (list.size > 1) list.sortBy { it.sentAt }
        where[m.id] = m.peer
    }

    /** Локальное изменение одного сообщения; возвращает результат записи файла. */
    fun update(id: String, f: (StoredMessage) -> StoredMessage): Boolean {
        // An unknown id returns false without writing anything.
        val peer = where[id] ?: return false
        val list = messages[peer] ?: return false
        val i = list.indexOfFirst { it.id == id }
        if (i < 0) return false
        // Unlike insert, the change stays in memory when the save fails; the false result is the
        // only signal.
        list[i] = f(list[i])
        return saveMessages(peer)
    }

    /** Вызывается после удаления сообщений или переписок. */
    var onRemoved: (() -> Unit)? = null

    /** Локальное удаление (только у себя). Возвращает true, если записано успешно. */
    fun remove(ids: Collection<String>): Boolean {
        // Each peer's file is written once, however many of its ids are given. For example, ids a1
        // and a2 of peer A plus b1 of peer B cause two writes, and the result is true only if both
        // succeed. If the collection is empty or all ids are unknown, it returns true and
        // onRemoved is not called. Memory removals are not undone when a write fails.
        val touched = HashSet<String>()
        ids.forEach { id ->
            val peer = where.remove(id) ?: return@forEach
            messages[peer]?.removeAll { it.id == id }
            touched.add(peer)
        }
        val results = touched.map { saveMessages(it) }
        if (touched.isNotEmpty()) onRemoved?.invoke()
        return results.all { it }
    }

    /**
     * STALE means the stored pin change is newer than the incoming one. NOT_PINNABLE is returned
     * for pin notices.
     */
    enum class PinResult { APPLIED, STALE, NOT_FOUND, NOT_PINNABLE, FAILED }

    /** Закрепить/открепить одно сообщение. `at` — метка изменения, не
     * `pinnedAt`: у открепления `pinnedAt` пустой, но оно тоже должно бить
     * более старое закрепление. */
    fun setPin(id: String, on: Boolean, scope: String, at: Long): PinResult {
        val peer = where[id] ?: return PinResult.NOT_FOUND
        val list = messages[peer] ?: return PinResult.NOT_FOUND
        val i = list.indexOfFirst { it.id == id }
        if (i < 0) return PinResult.NOT_FOUND
        // A message that was never pinned has no pinChangedAt and compares as Long.MIN_VALUE, so
        // any change applies to it. With stored 200, an incoming change at 150 is STALE, while 200
        // or later applies.
        val old = list[i]
        // Уведомление о закреплении само не закрепляется.
        if (old.kind == "pin_notice") return PinResult.NOT_PINNABLE
        // LWW: более старое изменение не перетирает более новое.
        if ((old.pinChangedAt ?: Long.MIN_VALUE) > at) return PinResult.STALE
        // Unpinning clears pinnedAt and pinScope but still records at in pinChangedAt, which lets
        // it beat an older pin that arrives later.
        list[i] = old.copy(pinned = on, pinnedAt = if (on) at else null, pinScope = if (on) scope else null, pinChangedAt = at)
        if (saveMessages(peer)) return PinResult.APPLIED
        // Puts the previous copy back so memory matches the file after a failed write.
        list[i] = old
        return PinResult.FAILED
    }

    /**
     * Most recently pinned first. A pinned message without pinnedAt sorts as 0, which places it
     * last.
     */
    fun pinned(peer: String): List<StoredMessage> =
        list(peer).filter { it.pinned }.sortedByDescending { it.pinnedAt ?: 0L }

    /** Системное сообщение-уведомление о закреплении/откреплении сообщения `messageId`. */
    fun addPinNotice(id: String, peer: String, by: String, fromMe: Boolean,
                     pinned: Boolean, messageId: String, at: Long): Insert =
        insert(StoredMessage(id = id, peer = peer, fromMe = fromMe, kind = "pin_notice", text = null,
            sentAt = at, state = "stored", replyTo = messageId,
            pinAction = if (pinned) "pinned" else "unpinned", pinBy = by))

    /** Удаляет переписку из памяти, её файл сообщений и запись в списке бесед. */
    fun removeConversation(peer: String) {
        // Index entries are dropped along with the list, so find, update and setPin can no longer
        // reach these messages.
        messages.remove(peer)?.forEach { where.remove(it.id) }
        conversations.remove(peer)
        val f = File(dir, fileOf(peer))
        // AtomicFile.delete removes the file together with any backup copy it may have left.
        AtomicFile(f).delete()
        // Файл, который не удалось удалить, при следующем запуске вернул бы
        // удалённую переписку.
        if (f.exists()) CoreLog.e("CHAT", "файл ${f.name} не удалён") else unreadable.remove(f.name)
        // The list is saved even when the file could not be deleted. The file's unreadable mark,
        // if it had one, is cleared only once the file is gone.
        saveConversations()
        onRemoved?.invoke()
    }

    /** Полная очистка локальной истории. Удаляет все файлы `msg_*` (в том числе
     * осиротевшие, не попавшие в список), сбрасывает всё в памяти и пишет
     * conversations.json. */
    fun removeAll() {
        // Если каталог не прочитан, стираем файлы известных переписок по списку;
        // осиротевшие файлы при этом могут остаться.
        val targets: Array<String> = dir.list { _, n -> n.startsWith("msg_") } ?: run {
            CoreLog.e("CHAT", "папка истории не прочитана — стираю известные переписки по списку, остальные файлы могут остаться")
            conversations.keys.map { fileOf(it) }.toTypedArray()
        }
        // The filter matches any name starting with msg_, whatever its extension, so such files
        // are deleted too.
        for (name in targets) {
            val f = File(dir, name)
            // файл, удалённый между list и delete, — это не провал
            if (!f.delete() && f.exists()) CoreLog.e("CHAT", "файл $name не удалён")
        }
        // Memory is cleared even if some deletions failed. Files that remain will be loaded again
        // on the next start.
        conversations.clear(); messages.clear(); where.clear()
        unreadable.clear() // записи разрешены: файлы удалены, ничего не осталось
        if (!saveConversations()) CoreLog.e("CHAT", "conversations.json после стирания не записан")
        onRemoved?.invoke()
    }

    // ── JSON ──

    private fun convJson(c: StoredConversation): JSONObject {
        // unread and muted are always written. convFrom falls back to 0 and false when they are
        // absent.
        val o = JSONObject().put("peer", c.peer).put("unread", c.unread)
            .put("muted", c.muted).put("updatedAt", isoTime(c.updatedAt))
        c.draft?.let { o.put("draft", it) }
        return o
    }

    /**
     * Only peer is required; a missing peer throws and fails the rest of the list in load.
     */
    private fun convFrom(o: JSONObject): StoredConversation {
        val peer = o.getString("peer")
        val unread = o.optInt("unread", 0)
        val muted = o.optBoolean("muted", false)
        val draft = o.str("draft")
        // нераспознанное время не роняет разбор списка — подставляется текущее
        val updatedAt = parseTime(o.str("updatedAt")) ?: run {
            CoreLog.e("CHAT", "conversations.json: время переписки не разобрано — ставлю текущее")
            System.currentTimeMillis()
        }
        return StoredConversation(peer, unread, muted, draft, updatedAt)
    }

    /**
     * Optional fields are written only when set, so msgFrom must supply the same defaults when
     * they are absent. The contact, call and supportFrom maps are written as nested objects.
     */
    private fun msgJson(m: StoredMessage): JSONObject {
        val o = JSONObject().put("id", m.id).put("peer", m.peer).put("fromMe", m.fromMe)
            .put("kind", m.kind).put("sentAt", isoTime(m.sentAt))
            .put("state", m.state).put("forwarded", m.forwarded)
        m.text?.let { o.put("text", it) }
        m.replyTo?.let { o.put("replyTo", it) }
        m.failReason?.let { o.put("failReason", it) }
        m.contact?.let { o.put("contact", JSONObject(it)) }
        m.lat?.let { o.put("lat", it) }
        m.lon?.let { o.put("lon", it) }
        m.locationLabel?.let { o.put("locationLabel", it) }
        m.editedAt?.let { o.put("editedAt", isoTime(it)) }
        m.call?.let { o.put("call", JSONObject(it)) }
        if (m.reactions.isNotEmpty()) {
            val arr = JSONArray()
            m.reactions.forEach { r ->
                arr.put(JSONObject().put("emoji", r.emoji).put("userId", r.userId).put("at", isoTime(r.at)))
            }
            o.put("reactions", arr)
        }
        m.supportFrom?.let { o.put("supportFrom", JSONObject(it)) }
        // Written only when true; msgFrom reads an absent flag as false.
        if (m.pinned) o.put("pinned", true)
        m.pinnedAt?.let { o.put("pinnedAt", isoTime(it)) }
        m.pinScope?.let { o.put("pinScope", it) }
        m.pinChangedAt?.let { o.put("pinChangedAt", isoTime(it)) }
        m.pinAction?.let { o.put("pinAction", it) }
        m.pinBy?.let { o.put("pinBy", it) }
        if (m.attachments.isNotEmpty()) {
            val arr = JSONArray()
            m.attachments.forEach { a -> arr.put(attJson(a)) }
            o.put("attachments", arr)
        }
        // время автоповтора сохраняется вместе с сообщением
        m.failRetryAt?.let { o.put("failRetryAt", isoTime(it)) }
        return o
    }

    /**
     * The held, released and hasThumb flags are written only when true, and attFrom defaults each
     * to false.
     */
    private fun attJson(a: StoredAttachment): JSONObject {
        val o = JSONObject().put("id", a.id).put("kind", a.kind).put("mime", a.mime)
            .put("size", a.size).put("checksum", a.checksum)
            .put("uploaded", a.uploaded).put("state", a.state)
        a.fileName?.let { o.put("fileName", it) }
        a.durationMs?.let { o.put("durationMs", it) }
        a.pixelW?.let { o.put("pixelW", it) }
        a.pixelH?.let { o.put("pixelH", it) }
        a.localName?.let { o.put("localName", it) }
        a.thumbName?.let { o.put("thumbName", it) }
        if (a.held) o.put("held", true)
        if (a.released) o.put("released", true)
        if (a.hasThumb) o.put("hasThumb", true)
        a.failure?.let { o.put("failure", it) }
        a.listened?.let { o.put("listened", it) }
        return o
    }

    /**
     * optLong and optString give 0 and an empty string when size, mime or checksum are missing,
     * and state defaults to ready. listened stays null when absent, so "not recorded" is kept
     * apart from false.
     */
    private fun attFrom(o: JSONObject) = StoredAttachment(
        id = o.getString("id"), kind = o.getString("kind"), mime = o.optString("mime"),
        size = o.optLong("size"), checksum = o.optString("checksum"),
        fileName = o.str("fileName"), durationMs = if (o.has("durationMs")) o.getLong("durationMs") else null,
        pixelW = if (o.has("pixelW")) o.getInt("pixelW") else null,
        pixelH = if (o.has("pixelH")) o.getInt("pixelH") else null,
        localName = o.str("localName"), thumbName = o.str("thumbName"),
        uploaded = o.optBoolean("uploaded", false),
        state = o.optString("state", "ready"), held = o.optBoolean("held", false),
        released = o.optBoolean("released", false),
        hasThumb = o.optBoolean("hasThumb", false), failure = o.str("failure"),
        listened = if (o.has("listened")) o.optBoolean("listened") else null
    )

    /** Объект JSON → Map строковых значений в порядке ключей; нет объекта — null. */
    private fun strMap(o: JSONObject?): Map<String, String>? =
        o?.keys()?.asSequence()?.associateWith { k -> o.optString(k) }

    /**
     * id, peer, fromMe, kind and state are required. Their getters throw JSONException when a
     * value is missing, which load treats as an unparsed file and protects from writing.
     */
    private fun msgFrom(o: JSONObject): StoredMessage = StoredMessage(
        id = o.getString("id"), peer = o.getString("peer"), fromMe = o.getBoolean("fromMe"),
        kind = o.getString("kind"), text = o.str("text"),
        // sentAt обязателен: без него файл переписки считается неразобранным
        sentAt = parseTime(o.str("sentAt")) ?: throw JSONException("sentAt"),
        state = o.getString("state"), replyTo = o.str("replyTo"),
        forwarded = o.optBoolean("forwarded", false),
        failReason = o.str("failReason"),
        contact = strMap(o.optJSONObject("contact")),
        lat = if (o.has("lat")) o.getDouble("lat") else null,
        lon = if (o.has("lon")) o.getDouble("lon") else null,
        locationLabel = o.str("locationLabel"),
        editedAt = parseTime(o.str("editedAt")),
        call = strMap(o.optJSONObject("call")),
        reactions = o.optJSONArray("reactions")?.let { arr ->
            (0 until arr.length()).map { i ->
                val r = arr.getJSONObject(i)
                // A reaction whose time cannot be parsed is kept with time 0 instead of failing
                // the file. A missing emoji or userId still fails the whole file.
                StoredReaction(r.getString("emoji"), r.getString("userId"),
                    parseTime(r.str("at")) ?: 0L)
            }
        } ?: emptyList(),
        supportFrom = strMap(o.optJSONObject("supportFrom")),
        pinned = o.optBoolean("pinned", false),
        pinnedAt = parseTime(o.str("pinnedAt")),
        pinScope = o.str("pinScope"),
        pinChangedAt = parseTime(o.str("pinChangedAt")),
        pinAction = o.str("pinAction"),
        pinBy = o.str("pinBy"),
        attachments = o.optJSONArray("attachments")?.let { arr ->
            (0 until arr.length()).map { i -> attFrom(arr.getJSONObject(i)) }
        } ?: emptyList(),
        // кривое время не валит разбор
        failRetryAt = parseTime(o.str("failRetryAt"))
    )

}
