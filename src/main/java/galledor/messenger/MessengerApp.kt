/*
 * Provides wipeAccountTraces, which clears the contact-search consent, the log and the diagnostics
 * data left by a previous account.
 */
package galledor.messenger

import android.content.Context
import galledor.messenger.core.ContactsConsentStore
import galledor.messenger.core.CoreLog
import galledor.messenger.ui.Diagnostics
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.session.MediaSession
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import galledor.messenger.core.AndroidCallSounds
import galledor.messenger.core.AndroidNotifier
import galledor.messenger.core.AttachmentFiles
import galledor.messenger.core.AuthApi
import galledor.messenger.core.Avatars
import galledor.messenger.core.CallEar
import galledor.messenger.core.CallEarLink
import galledor.messenger.core.CallSummaryQueue
import galledor.messenger.core.ChatStore
import galledor.messenger.core.ContactsSync
import galledor.messenger.core.Core
import galledor.messenger.core.CoreAccount
import galledor.messenger.core.CoreCall
import galledor.messenger.core.CoreCallHistory
import galledor.messenger.core.CoreChat
import galledor.messenger.core.CoreConfig
import galledor.messenger.core.CorePeople
import galledor.messenger.core.CoreVoicePlayer
import galledor.messenger.core.DiagPorts
import galledor.messenger.core.HttpAttachmentNet
import galledor.messenger.core.HttpAvatarNet
import galledor.messenger.core.HttpCallSummaryNet
import galledor.messenger.core.HttpInboxApi
import galledor.messenger.core.Names
import galledor.messenger.core.PassStore
import galledor.messenger.core.RevokeCause
import galledor.messenger.core.SelfUpdater
import galledor.messenger.core.ServerClock
import galledor.messenger.core.Signaling
import galledor.messenger.core.WebRtcMedia
import galledor.messenger.core.createSelfUpdater
import galledor.messenger.core.langCode
import galledor.messenger.core.parseTime
import galledor.messenger.ui.AppearanceStore
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.screens.InAppSoundSetting

/** Стереть следы прошлого аккаунта: согласие на поиск контактов, журнал
 * и данные диагностики. */
fun wipeAccountTraces(ctx: Context) {
    ContactsConsentStore.wipe(ctx)
    CoreLog.wipe(ctx)
    Diagnostics.wipeAccount(ctx)
}

/*
 * Builds the whole client when the process starts. onCreate creates the signaling link, contacts
 * sync, avatars, chat, call history, media, call summaries, calls, self-update, account and voice
 * playback, then wires their callbacks to each other and bundles them into a Core that screens
 * read. Many lambdas passed in reread PassStore on every call, so a token or user id that changes
 * after start is picked up. Process and activity lifecycle events go through VisibleWindows, which
 * calls onForeground and onBackground to flip appVisible and inform chat, calls and the updater.
 * Push entry points hand calls, messages and FCM addresses to the same objects.
 */
/**
 * Корень провода клиента: собирает core‑классы и отдаёт их UI.
 */
class MessengerApp : Application() {
    /** Открыто ли хоть одно окно на экране. Источник правды — VisibleWindows. */
    @Volatile var appVisible = false
        /**
         * Only onForeground and onBackground change this. The isVisible lambda given to CoreCall
         * and the one given to the self-updater read it on every call instead of capturing a copy.
         */
        private set

    /** UI-аудиомост голосовых сообщений. */
    private var voiceEngine: ExoVoiceEngine? = null

    /** Сессия воспроизведения голосовых, если она уже создана. */
    val voiceSession: MediaSession? get() = voiceEngine?.sessionIfCreated

    /** Инструменты диагностики: проверка соединения и звонка. */
    internal var diagPorts: DiagPorts? = null
        private set
    /**
     * Assigned once in onCreate. callCore reads it, so touching callCore before that assignment
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var callForCheck: CoreCall
        private set
    internal lateinit var mediaForCheck: WebRtcMedia
        private set
    /**
     * A getter over the lateinit chat, so it has the same requirement: reading it before onCreate
     * assigns chat throws.
     */
    internal val chatForCheck: CoreChat get() = chat
    /** Обрыв соединения по команде проверки. */
    internal fun dropConnectionForCheck() { sig.disconnect(); CoreLog.i("CHECK", "соединение оборвано командой проверки") }
    /**
     * Set in onCreate before the process and activity lifecycle callbacks that use it are
     * registered.
     */
    internal lateinit var visibleWindows: VisibleWindows
        private set

    /** Точка входа для экранов. */
    lateinit var core: Core
        private set
    private lateinit var sig: Signaling
    private lateinit var sync: ContactsSync
    private lateinit var chat: CoreChat
    lateinit var telecomCalls: TelecomCalls
        private set
    /** Центр обновлений: один и для окна, и для работы в фоне. */
    var selfUpdater: SelfUpdater? = null
        private set

    /** Звонильщик ядра. */
    val callCore: CoreCall get() = callForCheck

    override fun onCreate() {
        super.onCreate()
        // Logging is set up before any other step in this method writes to the log.
        CoreLog.init(this)
        // язык — до любой загрузки ресурсов
        applySavedLanguage(this)
        CoreLog.i("START", "версия 0.8.28 (45), Android ${Build.VERSION.RELEASE}, ${Build.MANUFACTURER} ${Build.MODEL}")
        val savedPass = PassStore.load(this)
        CoreLog.i("START", "сервер ${CoreConfig.httpBase()}; пропуск входа: " + if (savedPass != null) "есть" else "нет")
        // One scope is shared by every core object. SupervisorJob keeps a failing child from
        // cancelling its siblings. Main.immediate runs launched work on the main thread and skips
        // the re-dispatch when the caller is already there.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        sig = Signaling(this, scope)
        val names = Names(this)
        val attFiles = AttachmentFiles(this, File(filesDir, "core/att"))
        // The token is read from PassStore on each request, not once at startup.
        val avaNet = HttpAvatarNet(CoreConfig.httpBase()) { PassStore.load(this)?.token }
        val avatars = Avatars(this, avaNet, scope, attFiles, { PassStore.load(this)?.userId }, names::touch)
        sync = ContactsSync(this, sig, names, scope, avatars)
        // Held here so the readReceipts lambda below reads the current setting on each call. When
        // the setting is absent it defaults to true.
        val accountPrefs = getSharedPreferences("core.account", Context.MODE_PRIVATE)
        val chatStore = ChatStore(File(filesDir, "chat"))
        val authApi = AuthApi()
        // id и пропуск читаются свежими на каждом вызове: пропуск может смениться после запуска
        val inboxApi = HttpInboxApi(authApi) { PassStore.load(this)?.token }
        val notifier = AndroidNotifier(this)
        chat = CoreChat(sig, chatStore, names, scope, { accountPrefs.getBoolean("readReceipts", true) }, { PassStore.load(this)?.userId }, inboxApi, notifier, attFiles, HttpAttachmentNet(CoreConfig.httpBase(), token = { PassStore.load(this)?.token }), ::onWifi, avatars)
        // Chat starts in background mode. onForeground switches it on once VisibleWindows reports
        // a visible window.
        chat.setForeground(false)
        // звук входящего внутри приложения — по настройке
        chat.setInAppSound { InAppSoundSetting.isOn(this) }
        // журнал звонков общий для Core
        val callHistory = CoreCallHistory(File(filesDir, "chat"), names, scope)
        telecomCalls = TelecomCalls(this)
        // Missed calls that chat learns about are recorded in the shared call history with the
        // same id, peer, video flag, time and url.
        chat.setOnMissedCall { id, peer, video, at, url -> callHistory.addMissed(id, peer, video, at, url) }
        chat.setOnPeerSeen { peer -> callHistory.missedSeenFrom(peer) }

        // Camera permission is checked each time the lambda runs, so granting it later enables
        // video without rebuilding the media object.
        val media = WebRtcMedia(this,
            cameraGranted = { checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED })
        mediaForCheck = media
        // Throughout this file, signaling counts as up exactly when sig.userId holds a non-null
        // value.
        media.signalingUp = { sig.userId.value != null }
        // сводки звонков: очередь шлёт их, только когда сигнальная связь поднята
        val summaryNet = HttpCallSummaryNet(CoreConfig.httpBase()) { PassStore.load(this)?.token }
        // Pending summaries are kept under noBackupFilesDir. They are sent only while isAvailable
        // sees a signaling user id, and they are flushed again on network change and after hello.
        val summaryQueue = CallSummaryQueue(scope, summaryNet, noBackupFilesDir, online = { sig.userId.value != null })
        media.onCallSummary = { summaryQueue.add(it) }
        sig.onNetworkChange = { prev, now ->
            media.networkChanged(prev, now)
            summaryQueue.flush("смена сети")   // сеть сменилась — досылаем скопившиеся сводки
        }

        // звон и вибрация — логика ядра; на Android только мосты к системе
        val callSounds = AndroidCallSounds(this)
        // телеком передаётся ядру, только если он доступен
        val call = CoreCall(sig, scope, names, media, callSounds, callHistory, micGranted = { checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED },
            myId = { PassStore.load(this)?.userId },
            ui = CallNotifier(this),
            foreground = { appVisible },
            system = if (telecomCalls.available) telecomCalls else null,
            recentFile = File(filesDir, "chat/calls_recent.json"),
            serverClock = ServerClock(File(filesDir, "chat/clock_offset.json")))
        callForCheck = call
        // без телекома чужие звонки на телефоне ядро слушает само
        if (!telecomCalls.available) CellularCalls(this) { call.onForeignCall(it) }.start()
        // Chat counts as in a call when a current call exists and its phase is not ENDED. With no
        // current call, phase is null and the result is false.
        chat.setInCall { val t = call.current?.phase; t != null && t != CallPhase.ENDED }
        // At each call boundary, chat.onCallFinished runs so chat can react to the call state
        // change.
        call.onCallBoundary = { chat.onCallFinished() }
        sig.callsAvailable = call.available
        // The updater gets the same appVisible reader, so background and window checks share one
        // object.
        selfUpdater = createSelfUpdater(this, scope) { appVisible }
        chat.setOnUpdateNotice { selfUpdater?.recheck() }
        val accountApi = AuthApi()
        // The logout hook clears contacts sync, local chat, call history, recent calls, avatars
        // and queued summaries, then calls wipeAccountTraces.
        val account = CoreAccount(this, accountApi, sig, names, scope, chat,
            // выход: стираются все локальные следы аккаунта
            onWipeLocal = { sync.clear(); chat.wipeLocal(); callHistory.wipe(); call.wipeRecent(); avatars.clear(); summaryQueue.clear(); wipeAccountTraces(this) },
            avatars = avatars, beforeSignOut = { call.end() }, selfUpdater = selfUpdater)
        // replacedHandler fixes the order: the call session ends before the account learns the
        // revoke cause.
        sig.onReplaced = replacedHandler(call::sessionEnded, account::revokedByOtherDevice)
        // после успешного hello: синхронизация, настройки, аватар, push и досылка сводок
        sig.onHelloOk = {
            sync.request("вход", 0L)
            chat.onHelloOk(it)
            call.onHelloOk(it)
            account.applyConfig(it.optJSONObject("config"))
            avatars.uploadMineIfNeeded()
            registerPush()
            summaryQueue.flush("вход")
        }
        val coreContacts = CorePeople(this, sig, names, sync, scope, chat, { PassStore.load(this)?.userId }, avatars)
        // логика воспроизведения голосовых целиком в ядре (CoreVoicePlayer); один объект на сессию
        VoicePlaybackService.ensureChannel(this)
        val eng = ExoVoiceEngine(this)
        voiceEngine = eng
        val earTones = AndroidEar(this)
        // callActive repeats the phase test used for chat.setInCall above.
        val voicePlayer = CoreVoicePlayer(chat, eng, getSharedPreferences("core.voice", 0), earTones, callActive = { val t = call.current?.phase; t != null && t != CallPhase.ENDED })
        // плеер обрабатывает удаление сообщений на главном потоке
        val wallMain = Handler(Looper.getMainLooper())
        // Removal events are posted to the main looper, so the voice player handles them on the
        // main thread whatever thread chat reports from.
        chat.setOnMessagesRemoved { wallMain.post { voicePlayer.onMessagesRemoved() } }
        val earLink = CallEarLink(voicePlayer, CallEar(earTones))
        // Every call update is forwarded to earLink for as long as the shared scope lives.
        scope.launch { call.updates.collect { earLink.onCall(it) } }
        diagPorts = DiagPorts.create(this, scope, call, media, chat, { sig.userId.value != null }, { PassStore.load(this)?.userId })
        // The diagnostic parts are passed as nullable values, so Core receives null for them if
        // DiagPorts.create returned null.
        core = Core(account, chat, coreContacts, call, callHistory, voicePlayer, diagPorts?.connTest, diagPorts?.diagCall)
        // onForeground and onBackground are passed as references. VisibleWindows decides when to
        // call them.
        visibleWindows = VisibleWindows(::onForeground, ::onBackground)
        // VisibleWindows ведёт учёт окон и зовёт onForeground/onBackground
        val procLifecycle = ProcessLifecycleOwner.get()
        // Process start and stop are reported to VisibleWindows along with the per-activity events
        // below.
        procLifecycle.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) { visibleWindows.processStarted() }
            override fun onStop(owner: LifecycleOwner) { visibleWindows.processStopped() }
        })
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Each start and stop reports whether the activity is a CallReplyActivity. A stop also
            // passes isChangingConfigurations, which is true when Android is recreating the
            // activity, for example on rotation.
            override fun onActivityStarted(activity: Activity) { visibleWindows.windowStarted(activity is CallReplyActivity) }
            override fun onActivityStopped(activity: Activity) { visibleWindows.windowStopped(activity is CallReplyActivity, activity.isChangingConfigurations) }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Connection starts only when a pass was saved before launch. Without one, onForeground
        // connects later once a pass exists.
        savedPass?.let { sig.connect(it.token) }
    }
    fun onForeground() {
        appVisible = true
        chat.setForeground(true)
        callCore.onScreenChanged(true)
        selfUpdater?.onForeground()   // вернулись в окно — обновления проверяются сразу
        val p = PassStore.load(this) ?: return
        // Reconnects only when signaling has no user id, so returning to an already connected app
        // opens nothing new.
        if (sig.userId.value == null) sig.connect(p.token)   // пересоединение по пропуску
        // 300_000 ms is five minutes. It is passed as the minimum interval for this sync request.
        sync.request("возврат в приложение", minGapMs = 300_000L)
    }

    /** Входящий звонок по push. */
    fun onPushCall(d: Map<String, String>) {
        // Missing call_id or caller_id become empty strings. The call is video only when
        // media_type is exactly "video"; any other value or no value means audio. caller_phone may
        // be null.
        val exp = d["expires_at"]
        callCore.onPushIncoming(d["call_id"].orEmpty(), d["caller_id"].orEmpty(),
            d["media_type"] == "video", parseTime(exp), d["caller_phone"])
    }

    /** Push о новом сообщении: без входа на телефоне пропускается, иначе уходит в CoreChat. */
    suspend fun onPushMessage(messageId: String, from: String?) {
        // Without a saved pass the push is logged and dropped, and chat never sees it.
        val p = PassStore.load(this)
        if (p == null) {
            CoreLog.i("PUSH", "уведомление пришло, но входа на телефоне нет — пропущено")
            return
        }
        chat.receivePush(messageId, from)
    }

    /** Новый адрес push (FCM) от ОС: сохраняется и при необходимости отправляется серверу. */
    fun onPushToken(token: String) {
        val prefs = getSharedPreferences("core.push", Context.MODE_PRIVATE)
        // A repeated address returns here, so it is neither stored again nor logged nor resent.
        if (prefs.getString("fcm", null) == token) return
        prefs.edit().putString("fcm", token).apply()
        CoreLog.i("PUSH", "новый адрес FCM получен")
        // Sent at once only when signaling is up. Otherwise registerPush sends the stored address
        // after the next successful hello.
        if (sig.userId.value != null) sendPushRegister(token)   // вошли — отдаём сразу; нет — отдастся при следующем hello.ok
    }

    /** Регистрация push после входа: сохранённый адрес отправляется заново. */
    private fun registerPush() {
        // The stored address is sent on every hello, so the server gets it again after each
        // reconnect.
        getSharedPreferences("core.push", Context.MODE_PRIVATE).getString("fcm", null)?.let { sendPushRegister(it) }
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { t ->
                    if (!t.isSuccessful)
                        // On failure the log line combines the exception with the installed Google
                        // Play services version, built by pushFailLine.
                        CoreLog.e("PUSH", pushFailLine(t.exception, gmsVersion()))
                }
        } catch (e: IllegalStateException) {
            // Firebase не запущен — push при закрытом приложении работать не будет
            CoreLog.e("PUSH", "Firebase не запущен (${e.message}) — уведомления при закрытом приложении не придут")
        }
    }

    /** Версия сервисов Google Play или null, если их нет. */
    private fun gmsVersion(): String? =
        try {
            // The two-argument getPackageInfo is deprecated from API 33, hence the suppression. A
            // missing package gives null.
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo("com.google.android.gms", 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    private fun sendPushRegister(token: String) {
        // The server event carries the type, the kind fcm, the address and the current language
        // code.
        sig.sendEvent(JSONObject().put("type", "push.register").put("kind", "fcm").put("token", token).put("lang", langCode))
        CoreLog.i("PUSH", "адрес FCM отправлен серверу")
    }

    fun onBackground() {
        appVisible = false
        chat.setForeground(false)
        callCore.onScreenChanged(false)
        // Only the connection test is told about backgrounding. Its safe call does nothing when
        // there are no diagnostic ports.
        diagPorts?.connTest?.appBackgrounded()   // идущей проверке соединения сообщаем, что приложение ушло в фон
    }


    /** Подключены ли по Wi-Fi или Ethernet. */
    internal fun onWifi(): Boolean {
        // With no connectivity service or no active network, the answer is false. A cellular-only
        // link is also false.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Helpers live here so their logic can run without building the Application.
     */
    companion object {
        /** Замена сессии другим устройством: сначала завершается звонок, затем аккаунт узнаёт причину. */
        internal fun replacedHandler(sessionEnded: () -> Unit, revoked: (RevokeCause) -> Unit): (RevokeCause) -> Unit =
            { cause ->
                sessionEnded()
                revoked(cause)
            }

        /**
         * With a null exception and a null version, the class name becomes "?", the message is
         * empty, and the services part uses the not-installed wording.
         */
        internal fun pushFailLine(e: Throwable?, gms: String?): String =
            "регистрация FCM не прошла: ${e?.javaClass?.simpleName ?: "?"} ${e?.message ?: ""}; сервисы Google Play: ${gms ?: "нет на телефоне"} — уведомления при закрытом приложении не придут"

        /**
         * Called from onCreate before anything else loads resources. Its only step is constructing
         * an AppearanceStore for the given context.
         */
        fun applySavedLanguage(ctx: Context) {
            AppearanceStore(ctx)
        }
    }
}
