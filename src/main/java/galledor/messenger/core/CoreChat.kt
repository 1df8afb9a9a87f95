/*
 * The chat core behind ChatPort. Conversations and messages live in ChatStore (one conversation per
 * peer, keyed by the peer's user id, which is also the conversation id). Every change to the store is
 * followed by publish, which bumps one counter that the conversation, message and search flows map
 * from. Work runs on the shared scope (the main thread in the app); the transfer jobs (prepare,
 * upload, download, held download, thumbnails) are the CoreChat* and *Held files of this package and
 * share the job maps, the progress map and wipeEpoch kept here. A wipe raises wipeEpoch, so a job
 * that finishes after it drops its result through discardLate.
 *
 * Wire (WebSocket, see README "Chat messages"): msg.send → msg.sent; msg.new from the server for
 * each message addressed to us (also again after every hello until acked); the ACK is POST
 * inbox/{id}/ack, sent only when the message's automatic downloads are on disk; msg.status
 * (delivered, expired); msg.read; msg.edit; msg.delete; msg.react; msg.pin; typing; chat.delete and
 * chat.wipe; block.set/block.list; support.get/support.consent; report; profile.get for peers.
 * A message pushed while the socket is down is fetched from inbox/{id} (receivePush).
 */
package galledor.messenger.core

import android.net.Uri
import java.io.File
import java.util.Date
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.CallEndReason
import galledor.messenger.ui.CallMark
import galledor.messenger.ui.ChatPort
import galledor.messenger.ui.ConnectionState
import galledor.messenger.ui.ContactCard
import galledor.messenger.ui.Conversation
import galledor.messenger.ui.DownloadFailure
import galledor.messenger.ui.DownloadState
import galledor.messenger.ui.EditError
import galledor.messenger.ui.FailReason
import galledor.messenger.ui.GeoPoint
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.MessageLimits
import galledor.messenger.ui.MessageStatus
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.PinAction
import galledor.messenger.ui.PinNotice
import galledor.messenger.ui.PinScope
import galledor.messenger.ui.Reaction
import galledor.messenger.ui.ReportReason
import galledor.messenger.ui.SearchHit
import galledor.messenger.ui.SupportInfo
import galledor.messenger.ui.TypingKind
import galledor.messenger.ui.UploadPhase

/**
 * Ядро чатов: переписки и сообщения в [ChatStore], отправка и приём через [ChatLink],
 * вложения через [AttachmentNet] и [AttachmentFiles], push — через [InboxApi],
 * уведомления — через [MessageNotifier].
 *
 * Состояния своего сообщения: queued_local (ещё не на сервере: готовится, грузится или ждёт
 * связи) → sent (на сервере) → delivered (получатель подтвердил) → read; failed — с причиной
 * в failReason. Входящее хранится как received.
 */
class CoreChat(
    private val sig: ChatLink,
    internal val store: ChatStore,
    private val names: Names,
    internal val scope: CoroutineScope,
    /** Слать ли отметки о прочтении (настройка аккаунта). */
    private val readReceipts: () -> Boolean,
    /** Свой идентификатор, пока шлюз его не сообщил. */
    private val myId: () -> String?,
    private val inbox: InboxApi,
    private val notifier: MessageNotifier,
    private val files: AttachmentFiles,
    private val net: AttachmentNet,
    /** Сеть без лимита (Wi-Fi, Ethernet): тогда видео и файлы качаются сами. */
    private val onWifi: () -> Boolean,
    private val avatars: Avatars? = null,
) : ChatPort, VoiceSource {

    /** Голосовое или аудио для плеера: где лежит файл и чьё оно. */
    data class VoiceItem(
        val messageId: String,
        val attachmentId: String,
        val peer: String,
        val fromMe: Boolean,
        val kind: String,
        val durationMs: Long?,
        val file: File?,
    )

    // ── состояние ──

    /** Счётчик изменений: все потоки для экранов пересчитываются от него. */
    private val tick = MutableStateFlow(0L)

    /** Растёт при каждом стирании; задача, начатая до него, свой результат отбрасывает. */
    internal var wipeEpoch = 0
        private set

    internal val prepareJobs = HashMap<String, Job>()     // messageId → подготовка вложений
    internal val uploadJobs = HashMap<String, Job>()      // messageId → загрузка на сервер
    internal val downloadJobs = HashMap<String, Job>()    // messageId → автоскачивание и ACK
    internal val heldJobs = HashMap<String, Job>()        // attachmentId → скачивание по нажатию
    internal val otherTransferJobs = HashSet<Job>()
    /** Байты, переданные по вложению (загрузка или скачивание), пока идёт передача. */
    internal val progress = HashMap<String, Long>()
    /** Выбранные файлы сообщений, чья подготовка не удалась: «повторить» готовит их заново. */
    internal val failedSources = HashMap<String, List<LocalFile>>()

    /** Отправки, ждущие ответа сервера. */
    private val sending = HashSet<String>()
    /** События для сервера, накопленные без связи; уходят после hello. */
    private val pendingOps = ArrayList<JSONObject>()
    private var retryJob: Job? = null
    private val lim = MessageLimits()

    private var foreground = false
    private var inAppSound: () -> Boolean = { true }
    private var inCall: () -> Boolean = { false }
    private var callCovers = false
    private var readingAbove = false
    private var onMissedCall: ((String, String, Boolean, Long, String?) -> Unit)? = null
    private var onPeerSeen: ((String) -> Unit)? = null
    private var onUpdateNotice: (() -> Unit)? = null

    /** Переписка на экране (сообщает экран чата), null — никакая. */
    var openConversationId: String? = null
        private set

    private val _blocked = MutableStateFlow<Set<String>>(emptySet())
    val blocked: StateFlow<Set<String>> = _blocked

    private val _support = MutableStateFlow<SupportInfo?>(null)
    val supportState: StateFlow<SupportInfo?> = _support
    val supportNow: SupportInfo? get() = _support.value
    private val _developer = MutableStateFlow<String?>(null)
    val developerUserId: StateFlow<String?> = _developer
    private val _consent = MutableStateFlow<Boolean?>(null)

    private val _typing = MutableStateFlow<Map<String, TypingKind>>(emptyMap())
    private val typingTimers = HashMap<String, Job>()
    private var typingSent: Pair<String, TypingKind>? = null
    private var typingSentAt = 0L
    /** Время последней отправленной отметки о прочтении по переписке. */
    private val readSent = HashMap<String, Long>()
    /** Когда профиль собеседника последний раз спрашивали у сервера. */
    private val profileAt = HashMap<String, Long>()

    init {
        sig.on("msg.new") { j -> j.optJSONObject("message")?.let { receive(it, "сокет") } }
        sig.on("msg.status") { onStatus(it) }
        sig.on("msg.read") { onRead(it) }
        sig.on("msg.edit") { onEdited(it) }
        sig.on("msg.delete") { onDeleted(it) }
        sig.on("msg.react") { onReaction(it) }
        sig.on("msg.pin") { onPin(it) }
        sig.on("typing") { onTyping(it) }
        sig.on("chat.delete") { j -> j.str("from")?.let { dropConversation(it, "удалена собеседником") } }
        sig.on("app.update") { CoreLog.i("CHAT", "сервер сообщил о новой версии"); onUpdateNotice?.invoke() }
    }

    // ── подключение к приложению ──

    fun setForeground(on: Boolean) { foreground = on }
    fun setInAppSound(f: () -> Boolean) { inAppSound = f }
    fun setInCall(f: () -> Boolean) { inCall = f }
    fun setOnMissedCall(f: (String, String, Boolean, Long, String?) -> Unit) { onMissedCall = f }
    fun setOnPeerSeen(f: (String) -> Unit) { onPeerSeen = f }
    fun setOnUpdateNotice(f: () -> Unit) { onUpdateNotice = f }
    fun setOnMessagesRemoved(f: () -> Unit) { store.onRemoved = f }

    /** Звонок закончился: то, что ждало в очереди, уходит сейчас, не дожидаясь таймера. */
    fun onCallFinished() = retryDue()

    /** После hello: досылка накопленного, список блокировок, поддержка, отложенные «скачал». */
    fun onHelloOk(hello: JSONObject) {
        CoreLog.i("CHAT", "связь есть (${hello.optString("user_id").take(8)}): досылаю очередь")
        val ops = pendingOps.toList()
        pendingOps.clear()
        ops.forEach { sig.sendEvent(it) }
        retryDue()
        loadBlocked()
        loadSupport()
        val epoch = wipeEpoch
        for (m in store.all()) {
            if (m.fromMe) continue
            // подтверждение «скачал» не дошло — повторяем
            m.attachments.filter { it.held && it.localName != null && !it.released }.forEach { a ->
                launchOther(epoch) { releaseHeld(net, a.id, m.id) }
            }
            // предпросмотры, что не скачались раньше
            val thumbs = m.attachments.filter { it.hasThumb && it.thumbName == null }
            if (thumbs.isNotEmpty() && m.id !in downloadJobs) launchOther(epoch) { fetchThumbs(thumbs, net, files, m.id, epoch) }
        }
    }

    // ── потоки для экранов ──

    internal fun publish() { tick.value = tick.value + 1 }

    override val connection: Flow<ConnectionState> get() = sig.connection

    override val conversations: Flow<List<Conversation>> =
        combine(tick, names.version, _blocked) { _, _, _ -> conversationList() }

    override fun messages(conversationId: String): Flow<List<Message>> =
        tick.map { sorted(conversationId).map { toMessage(it) } }.distinctUntilChanged()

    override fun pinned(conversationId: String): Flow<List<Message>> =
        tick.map { store.pinned(conversationId).map { toMessage(it) } }.distinctUntilChanged()

    override val peerTyping: Flow<Map<String, TypingKind>> get() = _typing

    override fun search(query: String): Flow<List<SearchHit>> = tick.map { find(query) }

    override val support: Flow<SupportInfo?> get() = _support
    override val supportAIConsent: Flow<Boolean?> get() = _consent
    /** Жалобы на сообщения сервер принимает (report с message_id). */
    override val reportMessageEnabled: Flow<Boolean> get() = flowOf(true)

    override fun conversationWith(userId: String): String = userId

    private fun conversationList(): List<Conversation> =
        store.conversations.values
            .filter { store.list(it.peer).isNotEmpty() || it.draft != null }
            .sortedWith(UpdatedAtDescending())
            .map { c ->
                Conversation(c.peer, peerRef(c.peer), sorted(c.peer).lastOrNull()?.let { toMessage(it) },
                    c.unread, c.muted, c.draft)
            }

    /** Сообщения переписки по времени (своё после ответа сервера получает его время). */
    private fun sorted(peer: String): List<StoredMessage> = store.list(peer).sortedBy { it.sentAt }

    private fun peerRef(id: String): PeerRef {
        val book = names.bookName(id)
        return PeerRef(id, names.profileName(id) ?: "", book, names.peerColor(id), avatars?.ref(id),
            names.phone(id), book != null, true, id in _blocked.value)
    }

    private fun find(query: String): List<SearchHit> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val peers = store.conversations.keys.map { peerRef(it) }
            .filter { it.displayName.contains(q, ignoreCase = true) }
            .map { SearchHit(it.userId, null, it.displayName) }
        val found = store.all().filter { it.text?.contains(q, ignoreCase = true) == true }
            .sortedWith(SentAtDescending())
            .map { SearchHit(it.peer, it.id, snippet(it.text!!, q), Date(it.sentAt)) }
        return peers + found
    }

    private fun snippet(text: String, q: String): String {
        val at = text.indexOf(q, ignoreCase = true).coerceAtLeast(0)
        val from = (at - 30).coerceAtLeast(0)
        val to = (at + q.length + 50).coerceAtMost(text.length)
        return (if (from > 0) "…" else "") + text.substring(from, to).replace('\n', ' ') + (if (to < text.length) "…" else "")
    }

    private fun toMessage(m: StoredMessage): Message {
        val notice = m.kind == "pin_notice"
        return Message(
            messageId = m.id, conversationId = m.peer, fromMe = m.fromMe, kind = kindOf(m.kind),
            text = m.text, attachments = m.attachments.map { attRef(m, it) },
            contact = m.contact?.let { ContactCard(it["name"].orEmpty(), it["phone"].orEmpty(), it["user_id"]) },
            location = if (m.lat != null && m.lon != null) GeoPoint(m.lat, m.lon, m.locationLabel) else null,
            sentAt = Date(m.sentAt), status = statusOf(m),
            replyTo = if (notice) null else m.replyTo,
            reactions = m.reactions.map { Reaction(it.emoji, it.userId, Date(it.at)) },
            forwarded = m.forwarded,
            call = m.call?.let { CallMark(it["call_id"].orEmpty(), if (it["media_type"] == "video") MediaType.VIDEO else MediaType.AUDIO, callEndReason(it["reason"])) },
            failReason = failReasonOf(m),
            editedAt = m.editedAt?.let { Date(it) },
            supportSender = m.supportFrom?.get("name"),
            pinned = m.pinned, pinnedAt = m.pinnedAt?.let { Date(it) },
            pinScope = when (m.pinScope) { "both" -> PinScope.BOTH; "mine" -> PinScope.MINE; else -> null },
            failRetryAt = m.failRetryAt?.let { Date(it) },
            pinNotice = if (notice) PinNotice(m.pinBy.orEmpty(),
                if (m.pinAction == "pinned") PinAction.PINNED else PinAction.UNPINNED, m.replyTo.orEmpty()) else null,
        )
    }

    private fun attRef(m: StoredMessage, a: StoredAttachment): AttachmentRef {
        val uploading = m.fromMe && !a.uploaded && m.id in uploadJobs
        return AttachmentRef(
            attachmentId = a.id, kind = kindOf(a.kind),
            localUri = a.localName?.let { Uri.fromFile(files.file(it)).toString() },
            downloadState = when (a.state) {
                "notLoaded" -> DownloadState.NOT_LOADED
                "loading" -> DownloadState.LOADING
                "failed" -> DownloadState.FAILED
                "expired" -> DownloadState.EXPIRED
                else -> DownloadState.READY
            },
            fileName = a.fileName, sizeBytes = a.size.takeIf { it > 0 }, mime = a.mime.ifEmpty { null },
            durationSec = a.durationMs?.let { it / 1000.0 }, pixelWidth = a.pixelW, pixelHeight = a.pixelH,
            downloadedBytes = if (a.state == "loading") progress[a.id] else null,
            previewUri = a.thumbName?.let { Uri.fromFile(files.file(it)).toString() },
            uploadPhase = when {
                m.id in prepareJobs -> UploadPhase.PREPARING
                uploading -> UploadPhase.UPLOADING
                else -> null
            },
            uploadedBytes = if (uploading) progress[a.id] else null,
            downloadFailure = when (a.failure) {
                null -> null
                "no_space" -> DownloadFailure.NO_SPACE
                else -> DownloadFailure.NETWORK
            },
            listened = a.listened,
        )
    }

    private fun kindOf(k: String): MessageKind = MessageKind.entries.firstOrNull { it.name.lowercase() == k } ?: MessageKind.TEXT

    private fun statusOf(m: StoredMessage): MessageStatus = when (m.state) {
        "queued_local" -> MessageStatus.SENDING
        "sent" -> MessageStatus.WAITING
        "read" -> MessageStatus.READ
        "failed" -> MessageStatus.FAILED
        else -> MessageStatus.DELIVERED
    }

    private fun failReasonOf(m: StoredMessage): FailReason? = when (m.failReason) {
        null -> null
        "expired" -> FailReason.EXPIRED
        "too_large" -> FailReason.TOO_LARGE
        "daily_limit" -> FailReason.DAILY_LIMIT
        "held_quota" -> FailReason.HELD_QUOTA
        "pending_quota" -> FailReason.PENDING_QUOTA
        "block_check_failed" -> FailReason.BLOCK_CHECK_FAILED
        else -> FailReason.UNKNOWN
    }

    // ── отправка ──

    private fun newId() = UUID.randomUUID().toString()
    private fun now() = System.currentTimeMillis()

    /** Новое своё сообщение в хранилище; не записалось в файл — остаётся в памяти «не удалось». */
    private fun add(m: StoredMessage): Boolean = when (store.insert(m)) {
        ChatStore.Insert.INSERTED -> { publish(); true }
        ChatStore.Insert.DUPLICATE -> false
        ChatStore.Insert.FAILED -> { store.keepInMemoryAsFailed(m); publish(); false }
    }

    override fun sendText(text: String, conversationId: String, replyTo: String?) {
        if (text.isBlank()) return
        val m = StoredMessage(newId(), conversationId, true, "text", text, now(), "queued_local", replyTo = replyTo)
        if (add(m)) trySend(m.id)
    }

    override fun sendContact(contact: ContactCard, conversationId: String) {
        val c = mutableMapOf("name" to contact.name, "phone" to contact.phoneE164)
        contact.userId?.let { c["user_id"] = it }
        val m = StoredMessage(newId(), conversationId, true, "contact", null, now(), "queued_local", contact = c)
        if (add(m)) trySend(m.id)
    }

    override fun sendLocation(point: GeoPoint, conversationId: String) {
        val m = StoredMessage(newId(), conversationId, true, "location", null, now(), "queued_local",
            lat = point.lat, lon = point.lon, locationLabel = point.label)
        if (add(m)) trySend(m.id)
    }

    /** Фото и видео подряд — один альбом, файлы и аудио подряд — одно сообщение (до 10), голосовое — отдельно. */
    override fun sendAttachments(files: List<LocalFile>, caption: String?, conversationId: String) {
        if (files.isEmpty()) { caption?.let { sendText(it, conversationId, null) }; return }
        val groups = ArrayList<MutableList<LocalFile>>()
        for (f in files) {
            val last = groups.lastOrNull()
            val fam = family(f.kind)
            if (last != null && fam != null && family(last[0].kind) == fam && last.size < GROUP_MAX) last += f
            else groups += mutableListOf(f)
        }
        launchOther(wipeEpoch) { sendAttachments(groups, this.files, conversationId, caption.orEmpty()) }
    }

    private fun family(k: MessageKind): String? = when (k) {
        MessageKind.PHOTO, MessageKind.VIDEO -> "media"
        MessageKind.FILE, MessageKind.AUDIO -> "docs"
        else -> null
    }

    /** Одно сообщение с вложениями группы: черновики сразу в ленте, подготовка — в фоне. */
    internal suspend fun sendGroup(files: AttachmentFiles, conversationId: String, g: List<LocalFile>, cap: String?) {
        val id = newId()
        val ids = g.map { newId() }
        val kind = g.first().kind.name.lowercase()
        val drafts = g.mapIndexed { i, f ->
            StoredAttachment(ids[i], f.kind.name.lowercase(), "", 0L, "", fileName = f.fileName,
                durationMs = f.durationSec?.let { (it * 1000).toLong() }, state = "preparing")
        }
        val m = StoredMessage(id, conversationId, true, kind, cap?.takeIf { it.isNotBlank() }, now(), "queued_local", attachments = drafts)
        if (!add(m)) return
        startPrepare(id, kind, g, drafts) { i -> files.prepareGroupItem(g, ids, i) }
    }

    private fun startPrepare(id: String, kind: String, sources: List<LocalFile>?, drafts: List<StoredAttachment>,
                             make: suspend (Int) -> StoredAttachment) {
        val j = scope.launch(start = CoroutineStart.LAZY) { sendPreparedJob(drafts, make, id, kind, sources, files) }
        prepareJobs[id] = j
        publish()
        j.start()
    }

    override fun forward(messageIds: List<String>, conversationId: String) {
        val src = messageIds.mapNotNull { store.find(it) }.filter { it.kind != "pin_notice" && it.kind != "call_missed" }
            .sortedBy { it.sentAt }
        for (s in src) {
            val id = newId()
            val ids = s.attachments.map { newId() }
            // черновики под новыми id; файлы копируются из своих вложений без повторного сжатия
            val drafts = s.attachments.mapIndexed { i, a -> a.copy(id = ids[i], uploaded = false, state = "preparing", localName = null, thumbName = null) }
            val m = StoredMessage(id, conversationId, true, s.kind, s.text, now(), "queued_local", forwarded = true,
                contact = s.contact, lat = s.lat, lon = s.lon, locationLabel = s.locationLabel, attachments = drafts)
            if (!add(m)) continue
            if (drafts.isEmpty()) trySend(id)
            else startPrepare(id, s.kind, null, drafts) { i -> files.resendAt(s.attachments, ids, i, false) }
        }
        CoreLog.i("CHAT", "переслано ${src.size} в ${short(conversationId)}")
    }

    /**
     * Дослать сообщение: вложения, что ещё не на сервере, — через загрузку (она вызовет сюда
     * снова), затем msg.send. Без связи сообщение ждёт hello или таймера повтора.
     */
    internal fun trySend(msgId: String) {
        val m = store.find(msgId) ?: return
        if (!m.fromMe || m.state != "queued_local") return
        if (msgId in prepareJobs || msgId in uploadJobs || msgId in sending) return
        val pending = m.attachments.filter { !it.uploaded }
        if (pending.isNotEmpty()) {
            val j = scope.launch(start = CoroutineStart.LAZY) { uploadAndSendJob(pending, files, msgId, net) }
            uploadJobs[msgId] = j
            publish()
            j.start()
            return
        }
        if (sig.userId.value == null) {
            CoreLog.i("CHAT", "${short(msgId)} ждёт связи")
            return
        }
        sending += msgId
        scope.launch {
            try {
                val r = sig.request(JSONObject().put("type", "msg.send").put("message", wire(m)), ChatTuning.SEND_TIMEOUT_MS)
                val at = parseTime(r.str("sent_at"))
                store.update(msgId) { it.copy(state = if (rank(it.state) < rank("sent")) "sent" else it.state,
                    sentAt = at ?: it.sentAt, failReason = null, failRetryAt = null) }
                CoreLog.i("CHAT", "${short(msgId)} принято сервером")
            } catch (e: CancellationException) {
                throw e
            } catch (e: ServerError) {
                if (e.code == "offline" || e.code == "timeout") {
                    CoreLog.i("CHAT", "${short(msgId)} не отправлено (${e.code}) — повторю")
                    scheduleRetry()
                } else {
                    CoreLog.e("CHAT", "${short(msgId)} отклонено сервером: ${e.code}")
                    store.update(msgId) { it.copy(state = "failed", failReason = e.code) }
                }
            } finally {
                sending -= msgId
            }
            publish()
        }
    }

    private fun rank(state: String) = when (state) { "sent" -> 1; "delivered" -> 2; "read" -> 3; else -> 0 }

    /** Сообщение для msg.send: то, что видит получатель. */
    private fun wire(m: StoredMessage): JSONObject {
        val o = JSONObject().put("id", m.id).put("to", m.peer).put("kind", m.kind)
        m.text?.let { o.put("text", it) }
        m.replyTo?.let { o.put("reply_to", it) }
        if (m.forwarded) o.put("forwarded", true)
        m.contact?.let { o.put("contact", JSONObject(it)) }
        if (m.lat != null && m.lon != null) {
            o.put("location", JSONObject().put("lat", m.lat).put("lon", m.lon).apply { m.locationLabel?.let { put("label", it) } })
        }
        if (m.attachments.isNotEmpty()) {
            val arr = JSONArray()
            m.attachments.forEach { a ->
                arr.put(JSONObject().put("id", a.id).put("kind", a.kind).put("mime", a.mime).put("size", a.size)
                    .put("checksum", a.checksum).put("has_thumb", a.thumbName?.let { files.file(it).exists() } == true)
                    .apply {
                        a.fileName?.let { put("file_name", it) }
                        a.durationMs?.let { put("duration_ms", it) }
                        a.pixelW?.let { put("pixel_w", it) }
                        a.pixelH?.let { put("pixel_h", it) }
                    })
            }
            o.put("attachments", arr)
        }
        return o
    }

    /** Повтор через [ChatTuning.RETRY_EVERY_MS] (один таймер на всё). */
    internal fun scheduleRetry() {
        if (retryJob?.isActive == true) return
        retryJob = scope.launch {
            delay(ChatTuning.RETRY_EVERY_MS)
            retryJob = null
            retryDue()
        }
    }

    /** Дослать всё, что ждёт: очередь и «не удалось» с наступившим временем автоповтора. */
    private fun retryDue() {
        val now = now()
        var later = false
        for (m in store.all()) {
            if (!m.fromMe) continue
            val at = m.failRetryAt
            when {
                m.state == "queued_local" -> trySend(m.id)
                m.state == "failed" && at != null -> if (at <= now) retry(m.id) else later = true
            }
        }
        if (later) scheduleRetry()
    }

    override fun retry(messageId: String) {
        val m = store.find(messageId) ?: return
        if (!m.fromMe || m.state != "failed") return
        CoreLog.i("CHAT", "повтор ${short(messageId)} (${m.failReason})")
        store.update(messageId) { it.copy(state = "queued_local", failReason = null, failRetryAt = null) }
        val sources = failedSources.remove(messageId)
        if (sources != null) {
            // подготовка не удалась — готовим выбранные файлы заново
            val ids = sources.map { newId() }
            val drafts = sources.mapIndexed { i, f ->
                StoredAttachment(ids[i], f.kind.name.lowercase(), "", 0L, "", fileName = f.fileName, state = "preparing")
            }
            store.update(messageId) { it.copy(attachments = drafts) }
            startPrepare(messageId, m.kind, sources, drafts) { i -> files.prepareGroupItem(sources, ids, i) }
        } else {
            publish()
            trySend(messageId)
        }
    }

    override fun cancelSending(messageId: String) {
        val m = store.find(messageId) ?: return
        if ((m.state != "queued_local" && m.state != "failed") || messageId in sending) return delete(listOf(messageId))
        CoreLog.i("CHAT", "отправка ${short(messageId)} отменена")
        dropLocal(m)
        store.remove(listOf(messageId))
        publish()
    }

    // ── приём ──

    /** Входящее сообщение (сокет или push): записать, уведомить, скачать что нужно, затем ACK. */
    private fun receive(o: JSONObject, via: String) {
        val m = try { parse(o) } catch (e: Exception) {
            CoreLog.e("CHAT", "входящее ($via) не разобрано: ${e.javaClass.simpleName} ${e.message}")
            return
        }
        if (m.peer in _blocked.value) {
            CoreLog.i("CHAT", "${short(m.id)} от заблокированного — не показываю")
            scope.launch { ackIncoming(m.id, emptyList()) }
            return
        }
        when (store.insert(m)) {
            ChatStore.Insert.DUPLICATE -> {
                // сервер доставил снова: прошлый ACK не дошёл или вложения не скачались
                if (m.id !in downloadJobs) store.find(m.id)?.let { fetchAndAck(it) }
                return
            }
            ChatStore.Insert.FAILED -> {
                CoreLog.e("CHAT", "${short(m.id)} не записано — без ACK, сервер доставит снова")
                return
            }
            ChatStore.Insert.INSERTED -> Unit
        }
        CoreLog.i("CHAT", "${m.kind} ${short(m.id)} от ${short(m.peer)} ($via)")
        store.updateConversation(m.peer) { it.copy(unread = it.unread + 1) }
        stopTyping(m.peer)
        if (names.profileName(m.peer) == null) refreshProfile(m.peer)
        m.call?.let { c ->
            onMissedCall?.invoke(c["call_id"].orEmpty(), m.peer, c["media_type"] == "video", m.sentAt, c["reason"])
        }
        publish()
        notifyIncoming(m)
        fetchAndAck(m)
    }

    private fun parse(o: JSONObject): StoredMessage {
        val loc = o.optJSONObject("location")
        val atts = o.optJSONArray("attachments")?.let { arr ->
            (0 until arr.length()).map { i ->
                val a = arr.getJSONObject(i)
                val kind = a.getString("kind")
                // фото и голосовые качаются сами; остальное — на Wi-Fi, иначе по нажатию
                val held = !(kind == "photo" || kind == "voice" || onWifi())
                StoredAttachment(a.getString("id"), kind, a.optString("mime"), a.optLong("size"), a.optString("checksum"),
                    fileName = a.str("file_name"),
                    durationMs = if (a.has("duration_ms")) a.getLong("duration_ms") else null,
                    pixelW = if (a.has("pixel_w")) a.getInt("pixel_w") else null,
                    pixelH = if (a.has("pixel_h")) a.getInt("pixel_h") else null,
                    uploaded = true, state = if (held) "notLoaded" else "loading", held = held,
                    hasThumb = a.optBoolean("has_thumb"))
            }
        } ?: emptyList()
        return StoredMessage(
            id = o.getString("id"), peer = o.getString("from"), fromMe = false, kind = o.optString("kind", "text"),
            text = o.str("text"), sentAt = parseTime(o.str("sent_at")) ?: now(), state = "received",
            replyTo = o.str("reply_to"), forwarded = o.optBoolean("forwarded"),
            contact = strMap(o.optJSONObject("contact")),
            lat = loc?.optDouble("lat"), lon = loc?.optDouble("lon"), locationLabel = loc?.str("label"),
            call = strMap(o.optJSONObject("call")), supportFrom = strMap(o.optJSONObject("support_from")),
            attachments = atts,
        )
    }

    private fun strMap(o: JSONObject?): Map<String, String>? = o?.keys()?.asSequence()?.associateWith { o.optString(it) }

    /** Скачать предпросмотры и вложения, что качаются сами; всё на диске — ACK. */
    private fun fetchAndAck(m: StoredMessage) {
        val thumbs = m.attachments.filter { it.hasThumb && it.thumbName == null }
        val todo = m.attachments.filter { !it.held && it.localName == null && it.state != "expired" }
        if (thumbs.isEmpty() && todo.isEmpty()) {
            scope.launch { ackIncoming(m.id) }
            return
        }
        val loading = todo.map { it.id }.toSet()
        store.update(m.id) { s -> s.copy(attachments = s.attachments.map { if (it.id in loading) it.copy(state = "loading", failure = null) else it }) }
        val epoch = wipeEpoch
        val j = scope.launch(start = CoroutineStart.LAZY) { downloadThenAck(thumbs, net, files, m.id, epoch, todo) }
        downloadJobs[m.id] = j
        publish()
        j.start()
    }

    /** ACK сообщения; вложения, которых на телефоне ещё нет, сервер держит до «скачал». */
    internal suspend fun ackIncoming(id: String) {
        val m = store.find(id) ?: return
        ackIncoming(id, m.attachments.filter { it.localName == null && it.state != "expired" }.map { it.id })
    }

    private suspend fun ackIncoming(id: String, pending: List<String>) {
        try {
            inbox.ack(id, pending)
            CoreLog.i("CHAT", "ACK ${short(id)}" + if (pending.isNotEmpty()) ", на сервере ждут ${pending.size}" else "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLog.e("CHAT", "ACK ${short(id)} не принят: ${e.javaClass.simpleName} ${e.message} — сервер доставит снова")
        }
    }

    /** Push о сообщении: если его ещё нет — взять из inbox; ждём его автоскачивания. */
    suspend fun receivePush(messageId: String, from: String?) {
        if (store.find(messageId) == null) {
            val o = try {
                inbox.fetch(messageId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLog.e("PUSH", "сообщение ${short(messageId)} не получено: ${e.javaClass.simpleName} ${e.message}")
                // что пришло — человек узнает; текст придёт при подключении
                val peer = from ?: MessageNotifier.UNKNOWN_PEER
                if (store.conversations[peer]?.muted != true && !foreground) {
                    notifier.show(peer, from?.let { peerName(it) } ?: T("Новое сообщение", "New message"),
                        T("Откройте приложение, чтобы прочитать", "Open the app to read it"), false)
                }
                return
            }
            if (o == null) {
                CoreLog.i("PUSH", "сообщения ${short(messageId)} на сервере уже нет")
                return
            }
            receive(o, "push")
        }
        downloadJobs[messageId]?.join()
    }

    private fun notifyIncoming(m: StoredMessage) {
        val conv = store.conversations[m.peer]
        val n = NoticeRules.decide(foreground, chatOnScreen(m.peer), conv?.muted == true, inCall(), inAppSound(), readingAbove)
        CoreLog.i("NOTIFY", "${short(m.id)}: ${NoticeRules.describe(n)}")
        val title = peerName(m.peer) ?: T("Новое сообщение", "New message")
        when (n) {
            Notice.None -> Unit
            Notice.System -> notifier.show(m.peer, title, preview(m), false)
            Notice.Chime -> notifier.chime()
            is Notice.Banner -> {
                notifier.show(m.peer, title, preview(m), true)
                if (n.chime) notifier.chime()
            }
        }
    }

    private fun preview(m: StoredMessage): String = m.text?.takeIf { it.isNotBlank() } ?: when (m.kind) {
        "photo" -> T("Фото", "Photo")
        "video" -> T("Видео", "Video")
        "voice" -> T("Голосовое сообщение", "Voice message")
        "audio" -> T("Аудио", "Audio")
        "file" -> m.attachments.firstOrNull()?.fileName ?: T("Файл", "File")
        "contact" -> T("Контакт", "Contact")
        "location" -> T("Местоположение", "Location")
        "call_missed" -> T("Пропущенный звонок", "Missed call")
        else -> ""
    }

    private fun onStatus(j: JSONObject) {
        val id = j.str("id") ?: return
        val m = store.find(id)?.takeIf { it.fromMe } ?: return
        when (j.optString("status")) {
            "delivered" -> if (rank(m.state) < rank("delivered")) store.update(id) { it.copy(state = "delivered") }
            "expired" -> {
                CoreLog.i("CHAT", "${short(id)} не доставлено за 30 дней")
                store.update(id) { it.copy(state = "failed", failReason = "expired") }
            }
            else -> return
        }
        publish()
    }

    /** Собеседник прочитал: свои до отмеченного включительно — «прочитано». */
    private fun onRead(j: JSONObject) {
        val from = j.str("from") ?: return
        val upTo = store.find(j.str("up_to") ?: return)?.takeIf { it.peer == from } ?: return
        var changed = false
        for (m in store.list(from).toList()) {
            if (m.fromMe && m.sentAt <= upTo.sentAt && m.state in setOf("sent", "delivered")) {
                store.update(m.id) { it.copy(state = "read") }
                changed = true
            }
        }
        if (changed) publish()
    }

    private fun onEdited(j: JSONObject) {
        val from = j.str("from") ?: return
        val id = j.str("id") ?: return
        if (store.find(id)?.takeIf { it.peer == from && !it.fromMe } == null) return
        store.update(id) { it.copy(text = j.str("text"), editedAt = parseTime(j.str("edited_at")) ?: now()) }
        publish()
    }

    private fun onDeleted(j: JSONObject) {
        val from = j.str("from") ?: return
        val arr = j.optJSONArray("ids") ?: return
        val gone = (0 until arr.length()).mapNotNull { store.find(arr.optString(it))?.takeIf { m -> m.peer == from } }
        if (gone.isEmpty()) return
        gone.forEach { dropLocal(it) }
        store.remove(gone.map { it.id })
        CoreLog.i("CHAT", "собеседник удалил у обоих: ${gone.size}")
        publish()
    }

    private fun onReaction(j: JSONObject) {
        val from = j.str("from") ?: return
        val id = j.str("id") ?: return
        if (store.find(id)?.takeIf { it.peer == from } == null) return
        setReaction(id, from, j.str("emoji"), parseTime(j.str("at")) ?: now())
        publish()
    }

    private fun setReaction(id: String, user: String, emoji: String?, at: Long) {
        store.update(id) { m -> m.copy(reactions = m.reactions.filter { it.userId != user } +
            listOfNotNull(emoji?.let { StoredReaction(it, user, at) })) }
    }

    private fun onPin(j: JSONObject) {
        val from = j.str("from") ?: return
        val id = j.str("id") ?: return
        val m = store.find(id)?.takeIf { it.peer == from } ?: return
        val on = j.optBoolean("on")
        val at = parseTime(j.str("at")) ?: now()
        val r = store.setPin(id, on, "both", at)
        CoreLog.i("CHAT", "собеседник ${if (on) "закрепил" else "открепил"} ${short(id)}: $r")
        if (r == ChatStore.PinResult.APPLIED) store.addPinNotice(newId(), m.peer, from, false, on, id, at)
        publish()
    }

    private fun onTyping(j: JSONObject) {
        val from = j.str("from") ?: return
        val kind = TypingKind.entries.firstOrNull { it.name.lowercase() == j.str("kind") }
        if (kind == null) return stopTyping(from)
        _typing.value = _typing.value + (from to kind)
        typingTimers.remove(from)?.cancel()
        typingTimers[from] = scope.launch { delay(ChatTuning.TYPING_SHOW_MS); stopTyping(from) }
    }

    private fun stopTyping(peer: String) {
        typingTimers.remove(peer)?.cancel()
        if (peer in _typing.value) _typing.value = _typing.value - peer
    }

    // ── действия над сообщениями ──

    /** Событие серверу сейчас или после ближайшего hello. */
    private fun sendOrQueue(body: JSONObject) {
        if (sig.userId.value != null) sig.sendEvent(body) else pendingOps += body
    }

    /** Остановить передачи сообщения и стереть файлы его вложений. */
    private fun dropLocal(m: StoredMessage) {
        prepareJobs.remove(m.id)?.cancel()
        uploadJobs.remove(m.id)?.cancel()
        downloadJobs.remove(m.id)?.cancel()
        failedSources.remove(m.id)
        for (a in m.attachments) {
            heldJobs.remove(a.id)?.cancel()
            progress.remove(a.id)
            files.removeById(a.id)
        }
    }

    /** Удалить у обоих: у себя сразу, собеседнику — msg.delete (без связи — после подключения). */
    override fun delete(messageIds: List<String>) {
        val found = messageIds.mapNotNull { store.find(it) }
        for ((peer, list) in found.groupBy { it.peer }) {
            // своё, что до сервера не дошло, и заметки о закреплении есть только здесь
            val there = list.filter { it.kind != "pin_notice" && !(it.fromMe && it.state in setOf("queued_local", "failed") && it.id !in sending) }
            list.forEach { dropLocal(it) }
            if (there.isNotEmpty()) {
                sendOrQueue(JSONObject().put("type", "msg.delete").put("peer", peer).put("ids", JSONArray(there.map { it.id })))
            }
        }
        store.remove(found.map { it.id })
        CoreLog.i("CHAT", "удалено у обоих: ${found.size}")
        publish()
    }

    override suspend fun edit(messageId: String, text: String) {
        val m = store.find(messageId) ?: throw EditError.NotAllowed
        if (!m.fromMe || m.text == null || m.kind == "call_missed" || m.state == "failed") throw EditError.NotAllowed
        if (now() - m.sentAt >= lim.editWindowSeconds * 1000L) throw EditError.Expired
        if (m.state == "queued_local") {
            // ещё не на сервере: уйдёт уже с новым текстом
            if (messageId in sending) throw EditError.NotAllowed
            store.update(messageId) { it.copy(text = text) }
            publish()
            return
        }
        val r = try {
            sig.request(JSONObject().put("type", "msg.edit").put("id", messageId).put("text", text))
        } catch (e: ServerError) {
            when (e.code) {
                "edit_expired" -> throw EditError.Expired
                "not_allowed", "not_found" -> throw EditError.NotAllowed
                else -> throw e
            }
        }
        store.update(messageId) { it.copy(text = text, editedAt = parseTime(r.str("edited_at")) ?: now()) }
        publish()
    }

    override fun react(messageId: String, emoji: String?) {
        val m = store.find(messageId) ?: return
        val me = sig.userId.value ?: myId() ?: return
        val at = now()
        setReaction(messageId, me, emoji, at)
        publish()
        sendOrQueue(JSONObject().put("type", "msg.react").put("id", messageId).put("peer", m.peer)
            .put("at", isoTime(at)).apply { emoji?.let { put("emoji", it) } })
    }

    override suspend fun pin(messageId: String, forBoth: Boolean) = setPinned(messageId, true, forBoth)

    override suspend fun unpin(messageId: String, forBoth: Boolean) = setPinned(messageId, false, forBoth)

    /** «У себя» — только здесь; «у обоих» — сначала сервер (msg.pin), потом здесь и заметка в ленте. */
    private suspend fun setPinned(id: String, on: Boolean, forBoth: Boolean) {
        val m = store.find(id) ?: throw PinRefused(T("Сообщения уже нет", "The message is gone"))
        if (m.kind == "pin_notice") throw PinRefused(T("Это сообщение не закрепляется", "This message can't be pinned"))
        val at = now()
        if (forBoth) {
            try {
                sig.request(JSONObject().put("type", "msg.pin").put("id", id).put("peer", m.peer).put("on", on).put("at", isoTime(at)))
            } catch (e: ServerError) {
                if (e.code == "not_found") throw PinRefused(T("У собеседника этого сообщения нет", "The peer doesn't have this message"))
                throw e
            }
        }
        when (store.setPin(id, on, if (forBoth) "both" else "mine", at)) {
            ChatStore.PinResult.APPLIED ->
                if (forBoth) store.addPinNotice(newId(), m.peer, sig.userId.value ?: myId().orEmpty(), true, on, id, at)
            ChatStore.PinResult.STALE -> CoreLog.i("CHAT", "закрепление ${short(id)}: есть изменение новее")
            ChatStore.PinResult.FAILED -> throw PinRefused(T("Не сохранилось на телефоне", "Not saved on the phone"))
            ChatStore.PinResult.NOT_FOUND -> throw PinRefused(T("Сообщения уже нет", "The message is gone"))
            ChatStore.PinResult.NOT_PINNABLE -> throw PinRefused(T("Это сообщение не закрепляется", "This message can't be pinned"))
        }
        publish()
    }

    // ── прочтение, черновики, набор ──

    override fun markRead(conversationId: String, upTo: String) {
        val list = sorted(conversationId)
        val target = list.find { it.id == upTo } ?: return markRead(conversationId)
        read(conversationId, list.count { !it.fromMe && it.kind != "pin_notice" && it.sentAt > target.sentAt },
            target.takeIf { !it.fromMe })
    }

    override fun markRead(conversationId: String) =
        read(conversationId, 0, sorted(conversationId).lastOrNull { !it.fromMe && it.kind != "pin_notice" })

    /** Непрочитанных осталось [left]; отметка собеседнику — по [upTo], если включены отчёты. */
    private fun read(peer: String, left: Int, upTo: StoredMessage?) {
        val conv = store.conversations[peer]
        if (conv != null && conv.unread != left) {
            store.updateConversation(peer) { it.copy(unread = left) }
            publish()
        }
        if (left == 0) {
            notifier.clear(peer)
            onPeerSeen?.invoke(peer)
        }
        if (upTo == null || !readReceipts()) return
        if ((readSent[peer] ?: Long.MIN_VALUE) >= upTo.sentAt) return
        readSent[peer] = upTo.sentAt
        sendOrQueue(JSONObject().put("type", "msg.read").put("peer", peer).put("up_to", upTo.id))
    }

    override fun setMuted(muted: Boolean, conversationId: String) {
        store.updateConversation(conversationId) { it.copy(muted = muted) }
        if (muted) notifier.clear(conversationId)
        publish()
    }

    /** Уход с экрана переписки: черновик сохраняется, переписка больше не «на экране». */
    override fun saveDraft(text: String, conversationId: String) {
        if (openConversationId == conversationId) openConversationId = null
        val d = text.takeIf { it.isNotBlank() }
        val conv = store.conversations[conversationId]
        if (conv?.draft == d) return
        store.updateConversation(conversationId) { it.copy(draft = d) }
        publish()
    }

    override fun setTyping(kind: TypingKind?, conversationId: String) {
        val last = typingSent
        if (kind == null) {
            if (last?.first != conversationId) return
            typingSent = null
            sendTyping(conversationId, null)
            return
        }
        val now = now()
        if (last == (conversationId to kind) && now - typingSentAt < ChatTuning.TYPING_SEND_GAP_MS) return
        typingSent = conversationId to kind
        typingSentAt = now
        sendTyping(conversationId, kind)
    }

    private fun sendTyping(peer: String, kind: TypingKind?) {
        if (sig.userId.value == null) return
        sig.sendEvent(JSONObject().put("type", "typing").put("to", peer).apply { kind?.let { put("kind", it.name.lowercase()) } })
    }

    /** Экран переписки сообщает, у низа ли лента: переписка на экране. */
    override fun setViewingAtBottom(atBottom: Boolean, conversationId: String) {
        if (openConversationId != conversationId) refreshProfile(conversationId)
        openConversationId = conversationId
        readingAbove = !atBottom
    }

    override fun setCallCoversChat(covers: Boolean) { callCovers = covers }

    /** Профиль собеседника с сервера, не чаще [ChatTuning.PROFILE_OPEN_MIN_GAP_MS]. */
    private fun refreshProfile(peer: String) {
        val now = now()
        if (sig.userId.value == null || now - (profileAt[peer] ?: Long.MIN_VALUE / 2) < ChatTuning.PROFILE_OPEN_MIN_GAP_MS) return
        profileAt[peer] = now
        scope.launch {
            try {
                val r = sig.request(JSONObject().put("type", "profile.get").put("user_ids", JSONArray().put(peer)))
                val p = r.optJSONArray("profiles")?.optJSONObject(0) ?: return@launch
                p.str("display_name")?.takeIf { it.isNotEmpty() }?.let { names.setProfileName(peer, it) }
                avatars?.ensure(peer, p.optLong("photo_version"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLog.e("CHAT", "профиль ${short(peer)} не получен: ${e.javaClass.simpleName}")
            }
        }
    }

    // ── переписки, блокировки, жалобы, поддержка ──

    override fun deleteConversation(conversationId: String) {
        dropConversation(conversationId, "удалена у обоих")
        sendOrQueue(JSONObject().put("type", "chat.delete").put("peer", conversationId))
    }

    private fun dropConversation(peer: String, why: String) {
        store.list(peer).forEach { dropLocal(it) }
        store.removeConversation(peer)
        notifier.clear(peer)
        readSent.remove(peer)
        CoreLog.i("CHAT", "переписка ${short(peer)} $why")
        publish()
    }

    /** Стереть все переписки у себя и у собеседников. */
    suspend fun wipeAllConversations() {
        wipeEverywhereBeforeSignOut()
        clearConversations()
    }

    /** Перед выходом «со стиранием у всех»: собеседники стирают переписки со мной. */
    suspend fun wipeEverywhereBeforeSignOut() {
        val peers = store.conversations.keys.toList()
        sig.request(JSONObject().put("type", "chat.wipe").put("peers", JSONArray(peers)))
        CoreLog.i("CHAT", "стирание у собеседников принято: ${peers.size}")
    }

    /** Выход из аккаунта: всё локальное стирается. */
    fun wipeLocal() {
        clearConversations()
        pendingOps.clear()
        _blocked.value = emptySet()
        _support.value = null
        _developer.value = null
        _consent.value = null
        profileAt.clear()
        openConversationId = null
        notifier.clearAll()
    }

    private fun clearConversations() {
        wipeEpoch++
        (prepareJobs.values + uploadJobs.values + downloadJobs.values + heldJobs.values + otherTransferJobs).forEach { it.cancel() }
        prepareJobs.clear(); uploadJobs.clear(); downloadJobs.clear(); heldJobs.clear(); otherTransferJobs.clear()
        retryJob?.cancel()
        retryJob = null
        store.all().forEach { m -> m.attachments.forEach { files.removeById(it.id) } }
        store.removeAll()
        progress.clear(); failedSources.clear(); sending.clear(); readSent.clear()
        typingTimers.values.forEach { it.cancel() }
        typingTimers.clear()
        _typing.value = emptyMap()
        CoreLog.i("CHAT", "переписки стёрты (эпоха $wipeEpoch)")
        publish()
    }

    suspend fun setBlocked(userId: String, blocked: Boolean) {
        sig.request(JSONObject().put("type", "block.set").put("user_id", userId).put("blocked", blocked))
        _blocked.value = if (blocked) _blocked.value + userId else _blocked.value - userId
        CoreLog.i("CHAT", "${short(userId)} ${if (blocked) "заблокирован" else "разблокирован"}")
        publish()
    }

    private fun loadBlocked() = scope.launch {
        try {
            val arr = sig.request(JSONObject().put("type", "block.list")).optJSONArray("user_ids") ?: JSONArray()
            _blocked.value = (0 until arr.length()).map { arr.optString(it) }.toSet()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLog.e("CHAT", "список блокировок не получен: ${e.javaClass.simpleName}")
        }
    }

    private fun loadSupport() = scope.launch {
        try {
            val r = sig.request(JSONObject().put("type", "support.get"))
            _support.value = r.optJSONObject("support")?.let { s -> s.str("user_id")?.let { SupportInfo(it, s.optBoolean("is_developer")) } }
            _developer.value = r.str("developer_user_id")
            _consent.value = if (r.has("ai_consent")) r.optBoolean("ai_consent") else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLog.e("CHAT", "сведения о поддержке не получены: ${e.javaClass.simpleName}")
        }
    }

    override suspend fun setSupportAIConsent() {
        sig.request(JSONObject().put("type", "support.consent"), ChatTuning.SUPPORT_AI_CONSENT_TIMEOUT_MS)
        _consent.value = true
        CoreLog.i("CHAT", "согласие на ответы ассистента сохранено")
    }

    override suspend fun report(messageId: String?, userId: String, reason: ReportReason, comment: String?, includeText: Boolean) {
        val body = JSONObject().put("type", "report").put("user_id", userId).put("reason", reason.name.lowercase())
        messageId?.let { body.put("message_id", it) }
        comment?.takeIf { it.isNotBlank() }?.let { body.put("comment", it) }
        if (includeText) messageId?.let { store.find(it)?.text }?.let { body.put("text", it) }
        sig.request(body)
        CoreLog.i("CHAT", "жалоба на ${short(userId)} принята")
    }

    // ── вложения: общее для задач передачи ──

    override fun download(attachmentId: String) {
        if (attachmentId in heldJobs) return
        val m = store.all().firstOrNull { s -> s.attachments.any { it.id == attachmentId } } ?: return
        val att = m.attachments.first { it.id == attachmentId }
        if (att.localName != null || (att.state == "loading" && m.id in downloadJobs)) return
        setAtt(m.id, attachmentId) { it.copy(state = "loading", failure = null) }
        val j = scope.launch(start = CoroutineStart.LAZY) { downloadHeldJob(files, att, net, wipeEpoch, attachmentId, m.id) }
        heldJobs[attachmentId] = j
        publish()
        j.start()
    }

    override fun cancelDownload(attachmentId: String) {
        heldJobs[attachmentId]?.let { it.cancel(); return }
        store.all().firstOrNull { s -> s.attachments.any { it.id == attachmentId } }?.let { downloadJobs[it.id]?.cancel() }
    }

    internal fun setAtt(msgId: String, attId: String, f: (StoredAttachment) -> StoredAttachment) {
        store.update(msgId) { m -> m.copy(attachments = m.attachments.map { if (it.id == attId) f(it) else it }) }
    }

    internal fun progressed(attId: String, bytes: Long) {
        progress[attId] = bytes
        publish()
    }

    /** Предпросмотр вложения; false — эпоха сменилась, дальше не качать. Сбой сети не мешает остальному. */
    internal suspend fun loadThumb(nt: AttachmentNet, af: AttachmentFiles, msgId: String, att: StoredAttachment, epoch: Int): Boolean {
        val name = "${att.id}.thumb.jpg"
        try {
            nt.downloadThumb(att.id, af.file(name))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (wipeEpoch != epoch) { discardLate("предпросмотр ${short(msgId)}", att.id); return false }
            CoreLog.e("ATT", "предпросмотр ${short(msgId)} не скачан: ${e.javaClass.simpleName} ${e.message}")
            return true
        }
        if (wipeEpoch != epoch) { discardLate("предпросмотр ${short(msgId)}", att.id); return false }
        setAtt(msgId, att.id) { it.copy(thumbName = name) }
        publish()
        return true
    }

    /** Результат передачи пришёл после стирания: файлы вложения убираются. */
    internal fun discardLate(what: String, attId: String) {
        files.removeById(attId)
        CoreLog.i("ATT", "$what: закончилось после стирания — результат отброшен")
    }

    /** Причина сбоя скачивания для экрана: нет места или сеть. */
    internal fun failureOf(e: Exception): String = if (isNoSpace(e)) "no_space" else "network"

    /** Хватит ли места под вложение с запасом [MediaTuning.FREE_SPACE_MARGIN_BYTES]. */
    internal fun checkSpace(att: StoredAttachment) {
        val dir = files.file(files.localNameFor(att)).parentFile ?: return
        val free = dir.usableSpace
        val need = att.size + MediaTuning.FREE_SPACE_MARGIN_BYTES
        if (free < need) throw AttachmentError.NoSpace(need, free)
    }

    /** Предел сервера для вида вложения, байт; у голосовых предел — по длительности. */
    internal fun limitBytes(kind: String): Long? = when (kind) {
        "photo" -> lim.photoBytes.toLong()
        "video" -> lim.videoBytes.toLong()
        "file", "audio" -> lim.fileBytes.toLong()
        else -> null
    }

    internal fun short(id: String) = id.take(8)

    /** Задача передачи, не привязанная к одному сообщению; после конца убирается из списка. */
    private fun launchOther(epoch: Int, block: suspend () -> Unit) {
        val j = scope.launch(start = CoroutineStart.LAZY) { launchTransfer(epoch, block) }
        otherTransferJobs += j
        j.start()
    }

    // ── голосовые (VoiceSource) ──

    private fun voiceOf(m: StoredMessage, a: StoredAttachment) =
        VoiceItem(m.id, a.id, m.peer, m.fromMe, a.kind, a.durationMs, a.localName?.let { files.file(it) })

    override fun voiceItem(messageId: String, attachmentId: String): VoiceItem? {
        val m = store.find(messageId) ?: return null
        val a = m.attachments.firstOrNull { it.id == attachmentId && (it.kind == "voice" || it.kind == "audio") } ?: return null
        return voiceOf(m, a)
    }

    override fun nextUnlistenedVoice(after: String): VoiceItem? {
        val m = store.find(after) ?: return null
        val list = sorted(m.peer)
        for (n in list.drop(list.indexOfFirst { it.id == after } + 1)) {
            if (n.fromMe) continue
            val a = n.attachments.firstOrNull { it.kind == "voice" && it.listened != true && it.localName != null } ?: continue
            return voiceOf(n, a)
        }
        return null
    }

    override fun peerName(peer: String): String? =
        names.bookName(peer) ?: names.profileName(peer)?.takeIf { it.isNotBlank() } ?: names.phone(peer)?.let { PeerRef.readablePhone(it) }

    override fun chatOnScreen(peer: String): Boolean = foreground && !callCovers && openConversationId == peer

    override fun markListened(messageId: String, attachmentId: String) {
        setAtt(messageId, attachmentId) { it.copy(listened = true) }
        publish()
    }

    companion object {
        /** Файлов в одном сообщении (альбоме) не больше. */
        private const val GROUP_MAX = 10

        /** Строка журнала о нажатии на уведомление: какая переписка из push и какая открыта. */
        fun pushTapLogLine(id: String, opened: String?): String =
            "нажато уведомление переписки ${id.take(8)}; на экране: ${opened?.take(8) ?: "никакой"}"

        /** Причина конца звонка с сервера → для экранов; неизвестная — null. */
        fun callEndReason(reason: String?): CallEndReason? = when (reason) {
            "completed" -> CallEndReason.COMPLETED
            "rejected" -> CallEndReason.REJECTED
            "cancelled" -> CallEndReason.CANCELLED
            "busy" -> CallEndReason.BUSY
            "no_answer" -> CallEndReason.NO_ANSWER
            "unavailable" -> CallEndReason.UNAVAILABLE
            "failed" -> CallEndReason.FAILED
            else -> null
        }

        /**
         * Окончательный сбой загрузки: причина (failReason) и время автоповтора; null — сбой
         * временный (сеть, сервер), сообщение остаётся в очереди.
         */
        fun uploadFailure(e: Exception): Pair<String, Long?>? = when (e) {
            is AttachmentError.TooLarge -> "too_large" to null
            is AttachmentError.RateLimited -> "daily_limit" to System.currentTimeMillis() + e.retryAfterSec * 1000L
            is AttachmentError.Quota -> (if (e.scope == "held") "held_quota" else "pending_quota") to null
            is AttachmentError.Unreadable, is AttachmentError.LocalIo, is AttachmentError.Checksum -> "attachment" to null
            is AttachmentError.Http -> if (e.code in 400..499 && e.code != 408) "unknown" to null else null
            else -> null
        }
    }
}
