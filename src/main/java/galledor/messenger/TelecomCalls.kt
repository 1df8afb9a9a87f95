/*
 * Connects the call core to Android's Telecom framework through a self-managed phone account,
 * which is registered once during construction and only on Android P or later with the needed
 * system feature. Each call is handed to the system under a call id, carried both in nested extras
 * and as the scheme-specific part of a SCHEME address. Commands from the core that arrive between
 * the request and the system's create callback are parked in per-call maps and replayed when
 * create builds the CallConnection. A CREATE_TIMEOUT_MS timer, createFailed and ended clear that
 * parked state if the system never answers or the call ends first. System callbacks come in
 * through create, createFailed and showUiCalled and are forwarded to events, while all timers post
 * to the main looper.
 */
package galledor.messenger

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import galledor.messenger.core.CallSystem
import galledor.messenger.core.CallSystemEvents
import galledor.messenger.core.CoreLog
import galledor.messenger.core.ShowUiWatch
import galledor.messenger.core.SystemVideo
import galledor.messenger.ui.PeerRef

/**
 * Системные звонки через Telecom (self-managed ConnectionService):
 * регистрирует учётную запись, передаёт системе входящие и исходящие
 * и пересылает команды системы ядру звонков (CallSystemEvents).
 */
class TelecomCalls(private val ctx: Context) : CallSystem {
    /**
     * Set by the core after construction; while it is null, system commands are only logged by
     * event, and the create-timeout fallback display is dropped.
     */
    override var events: CallSystemEvents? = null

    /**
     * May be null, and register then returns false, so every later telecom!! runs only behind an
     * available check.
     */
    private val telecom = ctx.getSystemService(TelecomManager::class.java)

    /**
     * The same handle is used for registration, for outgoing extras and for addNewIncomingCall,
     * and its component points at CallConnectionService.
     */
    val handle: PhoneAccountHandle = PhoneAccountHandle(
        ComponentName(ctx, CallConnectionService::class.java), "lumenchat",
    )

    /** call_id -> соединение, созданное системой. */
    private val connections = HashMap<String, CallConnection>()

    /** call_id, переданные системе, соединение для которых ещё не создано. */
    private val requested = HashSet<String>()

    /** Звонки, завершённые до создания соединения: call_id -> причина. */
    private val endedEarly = HashMap<String, String?>()

    /** Имя собеседника и признак видео на время создания соединения. */
    private val info = HashMap<String, Pair<String, Boolean>>()

    /** Звонки, ставшие активными до создания соединения. */
    private val activeEarly = HashSet<String>()

    /** videoState, пришедший до создания соединения. */
    private val videoEarly = HashMap<String, Int>()

    /** Громкая связь, выбранная до создания соединения. */
    private val speakerEarly = HashMap<String, Boolean>()

    /** Зарегистрирована ли учётная запись звонков в Telecom. */
    val available: Boolean = register()

    /** Следит, попросит ли система показать входящий; если нет за
     *  SHOW_UI_TIMEOUT_MS — показываем сами. */
    internal val showWatch: ShowUiWatch by lazy {
        // Built on first use, after construction, so main (declared further down) is already set;
        // the watch receives the timeout, a monotonic clock and a scheduler that posts the action
        // on the main looper.
        ShowUiWatch(
            SHOW_UI_TIMEOUT_MS,
            { SystemClock.elapsedRealtime() },
            { delay, action ->
                val r = Runnable { action() }
                // The semicolon ends the postDelayed statement, so the braces that follow are the
                // scheduler's return value: a lambda that cancels this runnable, not a trailing
                // argument to postDelayed.
                main.postDelayed(r, delay);
                { main.removeCallbacks(r) }
            },
        )
    }

    private val audio: AudioManager = ctx.getSystemService(AudioManager::class.java)

    /**
     * The create timeout, the show-UI watch and the hold poll all run on this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Регистрирует учётную запись звонков; возвращает, удалось ли. */
    private fun register(): Boolean {
        // Below Android P, available stays false, so outgoing and incoming return at once and
        // outgoingPermitted always answers true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            CoreLog.i("CALL",
                "Telecom: Android 8.x — звонки без системы (ответ на обычный звонок "
                    + "разорвал бы наш; удержание — по режиму звука; гарнитура: ответ и "
                    + "конец недоступны)")
            return false
        }
        val tm = telecom ?: run {
            CoreLog.e("CALL", "Telecom: служба недоступна — звонки без системы "
                + "(гарнитура и обычные звонки не учитываются)")
            return false
        }
        // From Android 13 the feature to check is FEATURE_TELECOM; earlier releases use
        // FEATURE_CONNECTION_SERVICE.
        val feature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            PackageManager.FEATURE_TELECOM else PackageManager.FEATURE_CONNECTION_SERVICE
        if (!ctx.packageManager.hasSystemFeature(feature)) {
            CoreLog.e("CALL", "Telecom: телефон не поддерживает ConnectionService — звонки без системы")
            return false
        }
        // This runs from the initializer of available, before audio and main are initialized, so
        // register must not touch them; any exception leaves available false.
        return try {
            val label = ctx.applicationInfo.loadLabel(ctx.packageManager)
            // The account is self-managed, supports video and accepts only SCHEME addresses, which
            // matches the Uri built from each call id.
            tm.registerPhoneAccount(
                PhoneAccount.builder(handle, label)
                    .setCapabilities(
                        PhoneAccount.CAPABILITY_VIDEO_CALLING or
                        PhoneAccount.CAPABILITY_SELF_MANAGED or
                        PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING,
                    )
                    .addSupportedUriScheme(SCHEME)
                    .build(),
            )
            CoreLog.i("CALL", "Telecom: учётная запись звонков зарегистрирована")
            true
        } catch (e: Exception) {
            CoreLog.e("CALL", "Telecom: учётная запись не зарегистрирована " +
                "(${e.javaClass.simpleName} ${e.message}) — звонки без системы")
            false
        }
    }

    /**
     * A call counts as known from the moment it is handed to the system until it ends, times out
     * or fails; this keeps a repeated outgoing or incoming for one id from reaching Telecom twice.
     */
    private fun known(callId: String) = connections.containsKey(callId)
        || callId in requested

    /**
     * With no registered account there is nothing to ask, so dialing is permitted; otherwise
     * Telecom decides.
     */
    override fun outgoingPermitted(): Boolean =
        !available || telecom!!.isOutgoingCallPermitted(handle)

    override fun outgoing(callId: String, peer: PeerRef, video: Boolean) {
        if (!available) return
        if (known(callId)) return
        // extrasOf later looks for this nested bundle in the ConnectionRequest to recover the call
        // id, name and video flag.
        val extras = Bundle().apply {
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
            putInt(
                TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY,
            )
            // Наши данные для соединения, которое создаст ConnectionService.
            putBundle(
                TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS,
                callExtras(callId, peer, video),
            )
        }
        try {
            // The call id doubles as the address, so callIdOf can still recover it without the
            // nested extras; awaitCreate runs only if placeCall does not throw, and on an
            // exception nothing is recorded.
            telecom!!.placeCall(Uri.fromParts(SCHEME, callId, null), extras)
            awaitCreate(callId, peer, video, incoming = false)
            CoreLog.i("CALL", "Telecom: исходящий ${callId.take(8)} передан системе")
        } catch (e: Exception) {
            CoreLog.e("CALL", "Telecom: исходящий ${callId.take(8)} не принят системой " +
                "(${e.javaClass.simpleName} ${e.message}) — звонок идёт без неё")
        }
    }

    override fun incoming(callId: String, peer: PeerRef, video: Boolean): Boolean {
        if (!available) return false
        // An id already handed over counts as accepted, so the caller does not show its own UI a
        // second time.
        if (known(callId)) return true
        val extras = Bundle().apply {
            // Адрес — наша схема с call_id.
            putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts(SCHEME, callId, null),
            )
            putInt(
                TelecomManager.EXTRA_INCOMING_VIDEO_STATE,
                if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY,
            )
            putBundle(
                TelecomManager.EXTRA_INCOMING_CALL_EXTRAS,
                callExtras(callId, peer, video),
            )
        }
        // false tells the core that Telecom refused the call and it should show the call itself;
        // after true, the display comes from showUiCalled, the show-UI watch or the create
        // timeout.
        return try {
            telecom!!.addNewIncomingCall(handle, extras)
            awaitCreate(callId, peer, video, incoming = true)
            CoreLog.i("CALL", "Telecom: входящий ${callId.take(8)} передан системе")
            true
        } catch (e: Exception) {
            CoreLog.e("CALL", "Telecom: входящий ${callId.take(8)} не принят системой " +
                "(${e.javaClass.simpleName} ${e.message}) — показываю сам")
            false
        }
    }

    /**
     * Ждёт, пока система создаст соединение. Не создала за
     * CREATE_TIMEOUT_MS — забываем звонок, входящий показываем сами.
     */
    private fun awaitCreate(callId: String, peer: PeerRef, video: Boolean,
                            incoming: Boolean) {
        // Marks the id as pending; create prefers the name and video stored here over those read
        // from the request's extras.
        requested.add(callId)
        info[callId] = peer.displayName to video
        // After CREATE_TIMEOUT_MS (3 s), any endedEarly leftover is dropped; if create,
        // createFailed or ended already removed the id from requested, nothing else happens.
        // Otherwise all parked state is cleared, so a create that arrives later finds no pending
        // entry and is refused with CANCELED.
        main.postDelayed({
            endedEarly.remove(callId)
            if (requested.remove(callId)) {
                info.remove(callId)
                activeEarly.remove(callId)
                videoEarly.remove(callId)
                speakerEarly.remove(callId)
                CoreLog.e("CALL", "Telecom: система не создала соединение " +
                    "${callId.take(8)} за ${CREATE_TIMEOUT_MS / 1000} с — " +
                    if (incoming) "показываю входящий сам" else "звонок идёт без неё")
                // Only incoming calls need a fallback display; an outgoing call just continues
                // without Telecom.
                if (incoming) events?.showIncoming(callId)
            }
        }, CREATE_TIMEOUT_MS)
    }

    /** Наши данные для ConnectionService. */
    private fun callExtras(callId: String, peer: PeerRef, video: Boolean): Bundle =
        Bundle().apply {
            // These keys are read back by extrasOf, callIdOf and create when the system delivers
            // the request.
            putString(EXTRA_CALL_ID, callId)
            putString(EXTRA_NAME, peer.displayName)
            putBoolean(EXTRA_VIDEO, video)
        }

    override fun active(callId: String) {
        val c = connections[callId]
        // Before create, activation is parked only for pending ids; create then starts the
        // connection active instead of ringing or dialing.
        if (c == null) {
            // Соединение ещё не создано — станет активным при создании.
            if (callId in requested) activeEarly.add(callId)
            return
        }
        // Active or held connections are left as they are, so a repeated active call cannot pull a
        // held call back; resume handles that case.
        if (c.state == Connection.STATE_ACTIVE || c.state == Connection.STATE_HOLDING) return
        c.setActive()
        CoreLog.i("CALL", "Telecom: ${callId.take(8)} — разговор")
    }

    override fun ended(callId: String, reason: String?) {
        // The watch and all parked state are cleared first, so no fallback display or early
        // command outlives the call.
        showWatch.ended(callId)
        info.remove(callId)
        activeEarly.remove(callId)
        videoEarly.remove(callId)
        speakerEarly.remove(callId)
        val c = connections.remove(callId)
        // An id that was never handed over, or that the timeout already dropped, loses its reason;
        // a pending one keeps it so that create refuses with causeOf(reason).
        if (c == null) {
            // Соединение ещё не создано: запоминаем причину, чтобы отказать при создании.
            if (requested.remove(callId)) endedEarly[callId] = reason
            return
        }
        // The connection leaves the map before finish, so later commands for this id find no
        // connection.
        c.finish(reason)
    }

    /**
     * This is the same test as known: true from the request until the call ends, times out or
     * fails.
     */
    override fun manages(callId: String): Boolean =
        connections.containsKey(callId) || callId in requested

    /** Для тестов. */
    internal fun connectionForTests(callId: String): CallConnection? = connections[callId]

    override fun video(callId: String, v: SystemVideo) {
        // The core's send, receive and paused flags become a Telecom bit mask; for example, send
        // and receive without pause give TX|RX, which is STATE_BIDIRECTIONAL.
        val framework = videoStateOf(v)
        val state = "videoState=${VideoProfile.videoStateToString(framework)} " +
            "($framework) вызов ${callId.take(8)}"
        val c = connections[callId]
        // For pending ids the state is parked in videoEarly, where it overrides the initial state
        // derived from wantVideo at create; unknown ids are only logged.
        if (c == null) {
            if (callId in requested) {
                // Соединение ещё не создано — применим при создании.
                videoEarly[callId] = framework
                CoreLog.i("TELECOM", "$state — соединение ещё создаётся, применю при создании")
            } else CoreLog.e("TELECOM", "$state — вызова у системы нет, не сообщено")
            return
        }
        c.setVideoState(framework)
        CoreLog.i("TELECOM", state)
    }

    override fun setOutput(callId: String, outputId: String) {
        val c = connections[callId]
        // An output choice made before create is not parked, only logged.
        if (c != null) c.select(outputId)
        else CoreLog.e("CALL", "Telecom: устройство звука — вызова ${callId.take(8)} у системы нет")
    }

    override fun setSpeaker(callId: String, on: Boolean) {
        val c = connections[callId]
        if (c == null) {
            // For pending ids the speaker choice is parked and replayed at the end of create,
            // after the initial state and video are set.
            if (callId in requested) {
                // Соединение ещё не создано — применим при создании.
                speakerEarly[callId] = on
                CoreLog.i("CALL",
                    "Telecom: " + (if (on) "громкая" else "трубка") + " ${callId.take(8)} — " +
                    "соединение ещё создаётся, применю при создании")
            } else CoreLog.e("CALL", "Telecom: громкая — вызова ${callId.take(8)} у системы нет")
            return
        }
        c.route(on)
    }

    /** Идёт ли обычный (не наш) звонок — по режиму звука. */
    private fun cellularCallOn(): Boolean =
        audio.mode == AudioManager.MODE_IN_CALL ||
        audio.mode == AudioManager.MODE_RINGTONE ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            audio.mode == AudioManager.MODE_CALL_SCREENING)

    override fun resume(callId: String, userAsked: Boolean): Boolean {
        // Returns true only when a held connection was actually resumed; a resume the user did not
        // ask for is refused while the audio mode shows a regular call, ringing or (Android 11+)
        // call screening.
        val c = connections[callId] ?: return false
        if (c.state != Connection.STATE_HOLDING) return false
        if (!userAsked && cellularCallOn()) return false
        c.resume(
            if (userAsked) "«Вернуться к разговору»"
            else "по кнопке")
        return true
    }

    /** Пока соединение на удержании, опрашивает режим звука и возвращает
     *  разговор, когда обычный звонок закончился. */
    internal fun watchResume(c: CallConnection) {
        // sawCall makes the poll wait until a regular call has been seen before resuming, so a
        // hold with no regular call does not end at once; last only stops repeated log lines.
        var sawCall = false
        var last: Boolean? = null
        main.postDelayed(object : Runnable {
            override fun run() {
                // Polling stops once this connection has been replaced or removed, or has left the
                // held state by another path.
                if (connections[c.callId] !== c ||
                    c.state != Connection.STATE_HOLDING) return
                val on = cellularCallOn()
                if (on != last) {
                    last = on
                    CoreLog.i("CALL", "Telecom: ${c.callId.take(8)} на удержании, " +
                        "чужой звонок ${if (on) "идёт" else "не идёт"} " +
                        "(режим звука ${audio.mode})")
                }
                when {
                    // Every 500 ms: while a regular call shows, remember it; the first poll after
                    // it clears resumes and stops. For example, modes in-call, in-call, normal
                    // resume on the third poll, about 1.5 s after the hold.
                    on -> sawCall = true
                    sawCall -> {
                        c.resume("обычный звонок окончен")
                        return
                    }
                }
                main.postDelayed(this, 500)
            }
        }, 500)
    }

    // ── Вызовы системы ─────────────────────────────────────────────

    internal fun create(request: ConnectionRequest?, incoming: Boolean): Connection {
        // Called for both directions; the id comes from the nested extras or, failing that, from
        // the SCHEME address.
        val p = extrasOf(request)
        val id = callIdOf(request)
        if (id == null) {
            CoreLog.e("CALL", "Telecom: вызов без call_id (ключи данных: " +
                "${request?.extras?.keySet()}) — отказ")
            return Connection.createFailedConnection(
                DisconnectCause(DisconnectCause.ERROR))
        }
        // Info stored by awaitCreate wins; otherwise the request extras supply the values, falling
        // back to an empty name and audio only.
        val (name, wantVideo) = info[id] ?: ((p.getString(EXTRA_NAME) ?: "") to
            p.getBoolean(EXTRA_VIDEO))
        // Звонок уже завершён — соединение не нужно.
        if (id in endedEarly) {
            // A call ended while pending is refused with its mapped cause, for example "rejected"
            // becomes REJECTED, and the stored reason is consumed.
            CoreLog.i("CALL", "Telecom: ${id.take(8)} уже завершён — соединение не нужно")
            return Connection.createFailedConnection(
                DisconnectCause(causeOf(endedEarly.remove(id))))
        }
        // Срок ожидания вышел — звонок уже идёт без системы.
        if (!requested.remove(id)) {
            // No pending entry means the timeout already cleared the call or it was never
            // requested here, so the late connection is refused.
            CoreLog.e("CALL", "Telecom: соединение ${id.take(8)} пришло после срока ожидания " +
                "— отказ, звонок идёт без системы")
            return Connection.createFailedConnection(
                DisconnectCause(DisconnectCause.CANCELED))
        }
        // requested.remove above both tested and consumed the pending mark, so from here on the id
        // is tracked only in connections.
        val c = CallConnection(id, this)
        // The address is the same SCHEME Uri that was used in placeCall or addNewIncomingCall.
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED)
        c.setConnectionCapabilities(Connection.CAPABILITY_HOLD or
            Connection.CAPABILITY_SUPPORT_HOLD or
            Connection.CAPABILITY_MUTE)
        c.setAudioModeIsVoip(true)
        c.setAddress(Uri.fromParts(SCHEME, id, null), TelecomManager.PRESENTATION_ALLOWED)
        c.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED)
        // The initial video comes from the parked videoEarly state if present, else from
        // SystemVideo.initial(wantVideo) through videoStateOf.
        c.videoState = videoEarly.remove(id) ?: videoStateOf(SystemVideo.initial(wantVideo))
        // A call the core marked active before create starts active; otherwise an incoming call
        // rings and an outgoing one dials.
        if (id in activeEarly) {
            activeEarly.remove(id)
            c.setActive()
        } else if (incoming) c.setRinging() else c.setDialing()
        // The connection is stored before the watch and the speaker replay, so lookups from those
        // paths find it.
        connections[id] = c
        CoreLog.i("CALL", "Telecom: соединение ${id.take(8)} создано " +
            "(${if (incoming) "входящий" else "исходящий"}, " +
            "videoState=${VideoProfile.videoStateToString(c.videoState)})")
        // The watch is started only for ringing incoming calls; when it reports no display request
        // within SHOW_UI_TIMEOUT_MS (2 s), the call is shown directly, but only if that connection
        // is still stored and still ringing.
        if (incoming && c.state == Connection.STATE_RINGING) {
            showWatch.created(id) { showUiCalled ->
                val c = connections[showUiCalled]
                if (c != null && c.state == Connection.STATE_RINGING) {
                    CoreLog.e("CALL",
                        "Telecom не показал входящий ${showUiCalled.take(8)} за " +
                        "${SHOW_UI_TIMEOUT_MS / 1000} с (onShowIncomingCallUi нет) — " +
                        "показываю сам")
                    // With no core attached, the fallback only logs.
                    events?.showIncoming(showUiCalled) ?: CoreLog.e("CALL",
                        "Telecom: запасной показ ${showUiCalled.take(8)} — ядра звонков нет")
                }
            }
        }
        // Громкая, выбранная до создания соединения.
        speakerEarly.remove(id)?.let { c.route(it) }
        return c
    }

    /**
     * The system refused to create the connection: every trace of the id is cleared so the timeout
     * finds nothing, then the failure is reported with true for outgoing calls.
     */
    internal fun createFailed(request: ConnectionRequest?, incoming: Boolean) {
        val id = callIdOf(request)
        if (id == null) {
            CoreLog.e("CALL", "Telecom: отказ в вызове без call_id")
            return
        }
        requested.remove(id)
        endedEarly.remove(id)
        info.remove(id)
        activeEarly.remove(id)
        videoEarly.remove(id)
        speakerEarly.remove(id)
        CoreLog.e("CALL", "Telecom: система не создала " +
            "${if (incoming) "входящий" else "исходящий"} ${id.take(8)}")
        events?.failed(id, !incoming)
    }

    // ── Разбор чужих данных ───────────────────────────────────────

    private fun extrasOf(r: ConnectionRequest?): Bundle {
        // Prefers the nested incoming bundle, then the outgoing one, then the top-level extras; a
        // null request gives an empty Bundle.
        val e = r?.extras ?: return Bundle()
        return e.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
            ?: e.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
            ?: e
    }

    /** call_id из наших extras, иначе из адреса со схемой SCHEME. */
    private fun callIdOf(r: ConnectionRequest?): String? {
        // Extras are checked first; an address is accepted only with scheme SCHEME and a non-empty
        // scheme-specific part, so a tel: address yields null.
        extrasOf(r).getString(EXTRA_CALL_ID)?.let { return it }
        val p = r?.address ?: return null
        if (p.scheme != SCHEME) return null
        return p.schemeSpecificPart?.ifEmpty { null }
    }

    /** Система попросила показать входящий. */
    internal fun showUiCalled(callId: String) {
        // While silentShowUiForCheck is set, the system's display request is dropped, which leaves
        // the display to the watch's fallback.
        if (silentShowUiForCheck) {
            // Проверка: делаем вид, что система не вызвала показ.
            CoreLog.e("CALL", "ПРОВЕРКА П-656: onShowIncomingCallUi " +
                "${callId.take(8)} пропущен — «Telecom молчит»")
            return
        }
        // shown is null when the watch has no record of the id, and afterFallback marks a call
        // already displayed by the fallback; either way showIncoming is forwarded below.
        val shown = showWatch.shown(callId)
        CoreLog.i("CALL", "Telecom: показ UI вызван ${callId.take(8)}" +
            if (shown == null) " (соединение сторожу не известно)" else
            if (shown.afterFallback) " через ${shown.afterMs} мс после создания " +
                "— уже показан запасным путём, второго уведомления не будет" else
            " через ${shown.afterMs} мс после создания")
        event { it.showIncoming(callId) }
    }

    /** Передаёт команду системы ядру звонков; ядра нет — пишет в лог. */
    internal fun event(block: (CallSystemEvents) -> Unit) {
        // Runs block only when a core is attached; otherwise it logs and drops the command.
        events?.let(block)
            ?: CoreLog.e("CALL", "Telecom: команда системы без ядра звонков — пропуск")
    }

    /** Причина завершения из ядра -> код DisconnectCause. */
    internal fun causeOf(reason: String?): Int = when (reason) {
        "completed" -> DisconnectCause.LOCAL
        "rejected" -> DisconnectCause.REJECTED
        "busy" -> DisconnectCause.BUSY
        "no_answer" -> DisconnectCause.MISSED
        "cancelled" -> DisconnectCause.CANCELED
        else -> DisconnectCause.ERROR
    }

    companion object {
        const val LOG_AREA = "TELECOM"
        /**
         * The address scheme and extra keys are shared by registration, request building and
         * parsing.
         */
        const val SCHEME = "lumenchat"
        const val EXTRA_CALL_ID = "sm_call_id"
        const val EXTRA_NAME = "sm_name"
        const val EXTRA_VIDEO = "sm_video"

        /**
         * A pending call that gets no create within this many milliseconds is dropped by
         * awaitCreate.
         */
        const val CREATE_TIMEOUT_MS = 3_000L

        /** Сколько ждать, пока система попросит показать входящий. */
        const val SHOW_UI_TIMEOUT_MS = 2_000L

        /** Файл, включающий проверку «Telecom молчит». */
        const val CHECK_SILENT_FILE = "check-p656-telecom-silent"

        /** Проверка: пропускать onShowIncomingCallUi. */
        @Volatile internal var silentShowUiForCheck = false

        /** SystemVideo -> videoState Telecom. */
        fun videoStateOf(v: SystemVideo): Int =
            (if (v.send) VideoProfile.STATE_TX_ENABLED else 0) or
            (if (v.receive) VideoProfile.STATE_RX_ENABLED else 0) or
            (if (v.paused) VideoProfile.STATE_PAUSED else 0)
    }
}
