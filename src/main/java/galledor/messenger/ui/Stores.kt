/*
 * Maps each authorization error to a message in the interface language. Variants that carry data
 * pass it as a format argument to L.f, and the rest look up a fixed key with L.t. Because this
 * when is an expression with no else branch, a new AuthError variant will not compile until it
 * gets a branch here.
 */
package galledor.messenger.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import galledor.messenger.ui.screens.AudioPlayerStore
import galledor.messenger.ui.screens.ForwardConfirm
import galledor.messenger.ui.screens.PermissionKind
import galledor.messenger.ui.screens.Permissions
import galledor.messenger.ui.screens.SpeechPlayer

// текст ошибки авторизации для пользователя — на языке интерфейса.
fun AuthError.getUserText(): String = when (this) {
    is AuthError.CodeInvalid -> L.f("err.codeInvalid", attemptsLeft)
    is AuthError.InviteInvalid -> L.f("err.inviteInvalid", attemptsLeft)
    is AuthError.RateLimited -> L.f("err.rateLimited", retryAfter)
    // Each entry written without is names a single object, which maps to one fixed key with no
    // arguments.
    AuthError.WrongCode -> L.t("err.wrongCode")
    AuthError.CodeExpired -> L.t("err.codeExpired")
    AuthError.TooManyAttempts -> L.t("err.tooManyAttempts")
    AuthError.InviteExpired -> L.t("err.inviteExpired")
    AuthError.InviteUsed -> L.t("err.inviteUsed")
    AuthError.InviteRequired -> L.t("err.inviteRequired")
    AuthError.InvalidPhone -> L.t("err.invalidPhone")
    AuthError.ProviderFailed -> L.t("err.providerFailed")
    AuthError.DeliveryFailed -> L.t("err.deliveryFailed")
    AuthError.NoTelegram -> L.t("err.noTelegram")
    is AuthError.ChannelDisabled -> L.t("err.channelDisabled")
    AuthError.NotAdmitted -> L.t("err.notAdmitted")
    AuthError.AuthNotFound -> L.t("err.authNotFound")
    AuthError.Network -> L.t("err.network")
    AuthError.ServiceUnavailable -> L.t("err.serviceUnavailable")
    // неизвестная ошибка: показываем detail от сервера, а если он пуст — общий текст.
    is AuthError.Unknown -> detail.ifEmpty { L.t("err.unknown") }
}

/*
 * Mirrors the injected call, chat, people, account and history ports as state flows for the UI,
 * using collectors launched in init on a main-thread scope. Connection states pass through a gate
 * that holds back CONNECTING for five seconds unless the connection was already seen down. Call
 * snapshots pass through applyCall, which keeps the end notice, the live flag and a held call that
 * stays on screen while a retry is offered. Call actions go through withPermissions, so a port
 * action runs only once the runtime permissions it needs are granted through CallGate. The
 * missed-call seen time and the last tab are stored in a private SharedPreferences file.
 */
/**
 * UI state over the injected ports: collects their flows into state flows and offers
 * the chat, call and permission actions.
 */
class Stores(
    val call: CallPort,
    val chat: ChatPort,
    val people: PeoplePort,
    val account: AccountPort,
    val history: CallHistoryPort?,
    val appearance: AppearanceStore,
    context: Context,
    /** The audio player port; null by default. */
    val voice: VoicePlayerPort? = null,
    /** The connection test port; null by default. */
    val connTest: ConnTestPort? = null,
    val diagCall: DiagCallPort? = null,
) {
    /**
     * SupervisorJob stops one failing collector from cancelling the others. Main.immediate runs
     * each launched block on the main thread, starting at once when already there, so the
     * collectors and the gate timer all write state on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** UI flags: last tab and the time missed calls were seen. */
    val flagsPrefs: SharedPreferences =
        context.getSharedPreferences("galledor.ui.flags", Context.MODE_PRIVATE)

    /** Audio player over [voice]. */
    internal val audio: AudioPlayerStore = AudioPlayerStore(voice, scope)

    /** Speech player; stopped when a call snapshot arrives. */
    val speech: SpeechPlayer = SpeechPlayer(context)

    /**
     * Holds the latest list from chat.conversations and stays empty until the port emits;
     * unreadConversations and conversation() read it.
     */
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations

    private val _typing = MutableStateFlow<Map<String, TypingKind>>(emptyMap())
    val typing: StateFlow<Map<String, TypingKind>> = _typing

    /**
     * Starts at ONLINE, so a port that opens in CONNECTING still shows ONLINE during the grace
     * window.
     */
    private val _connection = MutableStateFlow(ConnectionState.ONLINE)
    val connection: StateFlow<ConnectionState> = _connection

    /** Raw channel state; the CONNECTING gate below reads this, not the exposed value. */
    private var connRaw = ConnectionState.ONLINE

    /** Pending delayed transition to CONNECTING. */
    private var connGateJob: Job? = null

    /** CONNECTING outlived the grace window (or OFFLINE/MAINTENANCE was seen): the next one passes without the delay until ONLINE. */
    private var connGateOpen = false

    private val _contacts = MutableStateFlow<List<PeerRef>>(emptyList())
    val contacts: StateFlow<List<PeerRef>> = _contacts

    /** Your own profile; arrives from the people port. */
    private val _me = MutableStateFlow(PeerRef("", ""))
    val me: StateFlow<PeerRef> = _me

    /** Contacts-permission state from the people port. */
    private val _permission = MutableStateFlow(PermissionState.NOT_DETERMINED)
    val contactsPermission: StateFlow<PermissionState> = _permission

    /** Contacts consent from the people port. */
    private val _consent = MutableStateFlow<ContactsConsent?>(null)
    val contactsConsent: StateFlow<ContactsConsent?> = _consent

    /** Session/linking state. */
    private val _auth = MutableStateFlow<AuthState>(AuthState.SignedOut)
    val auth: StateFlow<AuthState> = _auth

    /** Required update from the account port; null when none. */
    private val _update = MutableStateFlow<UpdateInfo?>(null)
    val update: StateFlow<UpdateInfo?> = _update

    /** Whether the signed-in account is the server's demo for store review; from the account port. */
    private val _demoAccount = MutableStateFlow(false)
    val demoAccount: StateFlow<Boolean> = _demoAccount

    /** In-app self-update progress from the account port. */
    private val _selfUpdate = MutableStateFlow<SelfUpdateState>(SelfUpdateState.Unavailable)
    val selfUpdate: StateFlow<SelfUpdateState> = _selfUpdate

    /** Call shown on screen: the port's current call, or the held one while a retry is offered. */
    private val _currentCall = MutableStateFlow(call.current)
    /**
     * Seeded from call.current so the screen has the port's call before the first update is
     * collected.
     */
    val currentCall: StateFlow<CallSnapshot?> = _currentCall

    /** Call kept on screen while a retry is offered; cleared by dismissing or retrying. */
    private val _heldCall = MutableStateFlow<CallSnapshot?>(null)
    val heldCall: StateFlow<CallSnapshot?> = _heldCall

    /** Whether the port reports a call snapshot. */
    private val _callLive = MutableStateFlow(call.current != null)
    /**
     * Unlike currentCall, this turns false as soon as the port reports null, even while a held
     * call is still on screen.
     */
    val callLive: StateFlow<Boolean> = _callLive

    /** A retry is in progress. */
    private val _retrying = MutableStateFlow(false)
    val retrying: StateFlow<Boolean> = _retrying

    /** Reason for the last call end. Cleared by a new call. */
    private val _callEndNotice = MutableStateFlow<CallEndDetail?>(null)
    val callEndNotice: StateFlow<CallEndDetail?> = _callEndNotice

    /** "Go to conversation" event, delivered once through a buffered channel. */
    data class OpenChatRequest(val id: String, val replacing: Boolean = false)
    /**
     * Each request reaches a single collector and waits in the buffer until it is taken; when the
     * buffer is full, trySend fails instead of suspending.
     */
    private val openChatEvents = Channel<OpenChatRequest>(Channel.BUFFERED)
    val openChatRequests: Flow<OpenChatRequest> = openChatEvents.receiveAsFlow()

    /**
     * "Minimized call" state: the call goes on, only the overlay is hidden. Reset as soon as
     * the call leaves ACTIVE/RECONNECTING - see the collector in init.
     */
    private val _callMinimized = MutableStateFlow(false)
    val callMinimized: StateFlow<Boolean> = _callMinimized

    private val _records = MutableStateFlow<List<CallRecord>>(emptyList())
    val records: StateFlow<List<CallRecord>> = _records

    /** Application context for permission checks and diagnostics. */
    private val appContext: Context = context.applicationContext

    /** When the missed calls were last seen; persisted in [flagsPrefs]. */
    private val _missedSeenAt = MutableStateFlow(flagsPrefs.getLong("calls.missedSeenAt", 0L))
    /**
     * The seen time defaults to 0, so every badge-counted record with a positive start time counts
     * as missed until markMissedSeen runs.
     */
    val missedSeenAt: StateFlow<Long> = _missedSeenAt

    init {
        scope.launch { chat.conversations.collect { _conversations.value = it } }
        scope.launch { chat.peerTyping.collect { _typing.value = it } }
        scope.launch { chat.connection.collect { c -> applyConnection(c) } }
        scope.launch { people.contacts.collect { _contacts.value = it } }
        scope.launch { people.me.collect { _me.value = it } }
        scope.launch { people.contactsPermission.collect { _permission.value = it } }
        scope.launch { people.contactsConsent.collect { _consent.value = it } }
        scope.launch { account.state.collect { _auth.value = it } }
        scope.launch { account.updateRequired.collect { _update.value = it } }
        scope.launch { account.selfUpdate.collect { _selfUpdate.value = it } }
        scope.launch { account.demoAccount.collect { _demoAccount.value = it } }
        // Diagnostics gets a lambda, so it reads the live flag at the moment it asks rather than a
        // copy taken here.
        Diagnostics.callActive = { _callLive.value }
        scope.launch {
            // applyCall runs before the minimized reset, and setCallMinimized reads _currentCall,
            // so both see the same snapshot.
            call.updates.collect { s ->
                applyCall(s)
                // A call snapshot arrived - stop speech.
                if (s != null) speech.stop()
                // Call no longer active - drop the minimized state.
                if (s == null || (s.phase != CallPhase.ACTIVE && s.phase != CallPhase.RECONNECTING))
                    // For example, an ENDED snapshot clears the flag, so the next call starts with
                    // its overlay not hidden.
                    _callMinimized.value = false
            }
        }
        // Without a history port, records stays empty and missedCalls is always 0.
        if (history != null) {
            scope.launch { history.records.collect { _records.value = it } }
        }
        // After sign-out, revoke or account deletion, reload the seen time from prefs.
        scope.launch {
            // This is a second collector of account.state, separate from the one that mirrors
            // _auth, and it only reloads the persisted seen time.
            account.state.collect { s ->
                if (s == AuthState.SignedOut || s == AuthState.Revoked || s == AuthState.AccountDeleted) {
                    _missedSeenAt.value = flagsPrefs.getLong("calls.missedSeenAt", 0L)
                }
            }
        }
    }

    /**
     * Exposes the connection state. CONNECTING is shown only after a grace delay, unless the
     * gate is already open; ONLINE closes the gate again.
     */
    private fun applyConnection(c: ConnectionState) {
        // The raw value is stored before the branch, so the gate timer and appBecameActive see the
        // newest state even while the exposed value lags behind.
        connRaw = c
        when (c) {
            ConnectionState.ONLINE -> {
                // Cancelling the pending timer keeps a stale CONNECTING from being published after
                // recovery. Closing the gate makes the next CONNECTING wait again.
                connGateJob?.cancel(); connGateJob = null; connGateOpen = false
                _connection.value = c
            }
            // OFFLINE/MAINTENANCE bypass the grace delay.
            ConnectionState.OFFLINE, ConnectionState.MAINTENANCE -> {
                // With the gate open, a CONNECTING that follows OFFLINE is shown at once instead
                // of after the delay.
                connGateOpen = true; _connection.value = c
            }
            ConnectionState.CONNECTING -> {
                // With the gate closed, the exposed value stays unchanged while the timer runs.
                // For example, ONLINE, then CONNECTING at 0 s, then ONLINE at 2 s cancels the
                // timer, so CONNECTING is never shown.
                if (connGateOpen) { _connection.value = c; return }
                startConnectingGate()
            }
        }
    }

    /** Start the grace timer if there isn't one yet. */
    private fun startConnectingGate() {
        // A repeated CONNECTING does not restart a running timer, so the five seconds count from
        // the first one.
        if (connGateJob != null) return
        connGateJob = scope.launch {
            delay(ConnectionPolicy.CONNECTING_DELAY_MS)
            // The job reference is cleared before publishing, so a later CONNECTING after the next
            // ONLINE can start a new timer.
            connGateJob = null
            connGateOpen = true
            // The raw state is checked again here. ONLINE already cancels this job, so the check
            // only matters when OFFLINE or MAINTENANCE arrived in the meantime, and those stay
            // shown.
            if (connRaw == ConnectionState.CONNECTING) _connection.value = ConnectionState.CONNECTING
        }
    }

    /** App returned to foreground: while still CONNECTING, show ONLINE and start the gate anew. */
    fun appBecameActive() {
        // The exposed value only lags the raw one in the CONNECTING case, so any other state is
        // left alone.
        if (connRaw != ConnectionState.CONNECTING) return
        // Cancelling and closing the gate resets the delay, so ONLINE shows for another five
        // seconds even if CONNECTING was already visible.
        connGateJob?.cancel(); connGateJob = null
        connGateOpen = false
        _connection.value = ConnectionState.ONLINE
        startConnectingGate()
    }

    /** Applies a call snapshot: end notice, live flag and the held call for a retry. */
    private fun applyCall(s: CallSnapshot?) {
        // This runs before _currentCall changes, so the end check compares against what was on
        // screen, which may be the held call.
        noteCallEnd(_currentCall.value, s)
        // The old flag is captured so callStateChanged fires only when the live flag actually
        // flips.
        val wasLive = _callLive.value
        _callLive.value = s != null
        if (s != null) {
            // An offered retry keeps the snapshot as the held call.
            if (CallRetryRule.offered(s)) {
                // Repeated snapshots of the same callId only refresh the held copy, so "offered"
                // is logged once per call.
                if (_heldCall.value?.callId != s.callId) {
                    Diagnostics.log("call.retry", "offered")
                }
                _heldCall.value = s
            } else {
                // A snapshot with no retry on offer drops any held call, for example when a new
                // incoming call arrives.
                _heldCall.value = null
            }
            _currentCall.value = s
        } else if (_heldCall.value == null) {
            _currentCall.value = null
        }
        if (wasLive != _callLive.value) Diagnostics.callStateChanged(appContext)
    }

    /** Closes the held call screen without hangup. */
    fun dismissHeldCall() {
        // With nothing held this is a no-op, so the end notice is not cleared.
        if (_heldCall.value == null) return
        Diagnostics.log("call.retry", "closed")
        _heldCall.value = null
        _callEndNotice.value = null
        // Falls back to whatever the port holds now, which is usually null after the call has
        // ended.
        _currentCall.value = call.current
    }

    /** New outgoing call to the old peer with the old media type. Waits briefly for the old call to leave the port. */
    fun retryCall(c: CallSnapshot) {
        // Guards against a double tap. The flag is reset in finally even if the coroutine is
        // cancelled.
        if (_retrying.value) {
            Diagnostics.log("call.retry", "ignored: already retrying")
            return
        }
        _retrying.value = true
        val type = c.mediaType.name.lowercase()
        Diagnostics.log("call.retry", "start media=$type")
        scope.launch {
            try {
                val deadline = CallRetryRule.WAIT_FOR_OLD_CALL_MS
                var waited = 0L
                // Polls every 100 ms while the port still reports the old callId, for up to 4_000
                // ms, which is at most 40 polls. It stops as soon as the port shows no call or a
                // different one.
                while (waited < deadline && call.current?.callId == c.callId) {
                    delay(CallRetryRule.POLL_MS)
                    waited += CallRetryRule.POLL_MS
                }
                // After the deadline the retry goes ahead anyway; this step only logs.
                if (call.current?.callId == c.callId) {
                    Diagnostics.log("call.retry", "old call still shown after ${deadline} ms, starting anyway")
                }
                // The held state is cleared before starting, so the new call's snapshots are not
                // mixed with the old screen.
                _heldCall.value = null
                _callEndNotice.value = null
                _currentCall.value = call.current
                // startCall can still decline, either because calls are unavailable or because a
                // permission is missing. _retrying drops right after, even while a permission
                // request is pending.
                startCall(c.peer.userId, c.mediaType)
            } finally {
                _retrying.value = false
            }
        }
    }

    fun clearCallEndNotice() {
        _callEndNotice.value = null
    }

    /** Publishes the end reason on the first ENDED snapshot; a snapshot of a new call clears it. */
    private fun noteCallEnd(prev: CallSnapshot?, s: CallSnapshot?) {
        // For example, ACTIVE followed by ENDED with detail X publishes X. ENDED X followed by
        // ENDED X is skipped, so a notice the UI cleared is not raised again. ENDED X followed by
        // ENDED Y publishes Y.
        val detail = s?.endDetail
        if (s != null && s.phase == CallPhase.ENDED && detail != null &&
            (prev?.phase != CallPhase.ENDED || prev?.endDetail != detail)) {
            _callEndNotice.value = detail
            Diagnostics.log("call.endDetail", detail.name)
            return
        }
        // An ENDED snapshot without a detail leaves any current notice in place.
        if (s != null && s.phase != CallPhase.ENDED && _callEndNotice.value != null) {
            _callEndNotice.value = null
            Diagnostics.log("call.endDetail", "cleared: new call")
        }
    }

    /** Corner of the mini call overlay, and the call it was set for. */
    var miniCorner: Int = 0
    /**
     * These are plain fields, not flows, so changing them notifies no one.
     */
    var miniCornerCallId: String? = null

    /** Open a conversation from anywhere: emits an event for the subscriber. */
    fun openChat(conversationId: String) {
        // A full buffer makes trySend fail; the request is then dropped and only logged.
        if (openChatEvents.trySend(OpenChatRequest(conversationId)).isFailure)
            Diagnostics.log("chat.open.failed", "queue full")
    }

    /**
     * Works like openChat, but the request carries replacing = true.
     */
    fun openChatReplacing(conversationId: String) {
        if (openChatEvents.trySend(OpenChatRequest(conversationId, replacing = true)).isFailure)
            Diagnostics.log("chat.open.failed", "queue full (replacing)")
    }

    /** Forward, then open the target; a failure shows a notice. */
    fun forwardAndOpen(ids: List<String>, target: String, source: String) {
        // The forward runs in the background while openChatReplacing below sends at once, so the
        // target chat opens before the outcome is known and any failure notice appears later.
        scope.launch {
            val outcome = ForwardConfirm.forward(chat, ids, target)
            Diagnostics.log("forward.result", "$source ${outcome.name.lowercase()}")
            // A null text means the forward needs no notice, so none is shown.
            ForwardConfirm.failureText(outcome)?.let(SoonNotice::show)
        }
        openChatReplacing(target)
    }

    /** Start or open a direct conversation with a contact. */
    fun openChatWith(userId: String) = openChat(chat.conversationWith(userId))

    fun setCallMinimized(v: Boolean) {
        val phase = _currentCall.value?.phase
        // Passing true keeps the flag only while the shown call is ACTIVE or RECONNECTING; with no
        // call or any other phase it becomes false, and false always clears it.
        _callMinimized.value = v && (phase == CallPhase.ACTIVE || phase == CallPhase.RECONNECTING)
    }

    /** Can calls start now? When false, starting a call shows a "soon" notice. */
    val callsAvailable: Boolean get() = call.available

    /** Start call from chat: when calls are unavailable, shows a "soon" notice instead. */
    fun startCall(toUserId: String, media: MediaType) {
        // Availability is checked before any permission request, so an unavailable port never
        // triggers a prompt.
        if (!call.available) {
            SoonNotice.show(L.t("call.soon"))
            Diagnostics.log("call.unavailable", media.name.lowercase())
            return
        }
        // Ask for the permissions first, then start the call.
        withPermissions(listOf(PermissionKind.MICROPHONE) +
            if (media == MediaType.VIDEO) listOf(PermissionKind.CAMERA) else emptyList()) {
            // Runs either at once or later inside the permission callback, depending on what is
            // already granted.
            call.start(toUserId, media)
        }
    }

    /** Accept the incoming call: microphone always, camera for video calls. */
    fun acceptCall() {
        // The media type comes from the shown snapshot; with no call it is null and only the
        // microphone is requested.
        val media = _currentCall.value?.mediaType
        val kinds = listOf(PermissionKind.MICROPHONE) +
            if (media == MediaType.VIDEO) listOf(PermissionKind.CAMERA) else emptyList()
        withPermissions(kinds) { call.accept() }
    }

    /** "Turn on video" in an active call; needs CAMERA. */
    fun requestVideoChecked() = withPermissions(listOf(PermissionKind.CAMERA)) { call.requestVideo() }

    /** Answer a video request. Declining needs no permission. */
    fun answerVideoChecked(accept: Boolean) {
        // Declining skips the checks, so a denied camera can never block the refusal.
        if (!accept) {
            call.answerVideo(false)
            return
        }
        withPermissions(listOf(PermissionKind.CAMERA)) { call.answerVideo(true) }
    }

    /** Start the diagnostic call once the permissions are held; no-op without a port. */
    fun startDiagCall(video: Boolean, result: (DiagCallRefusal?) -> Unit) {
        // Without a port, result is never invoked.
        val port = diagCall ?: return
        withPermissions(listOf(PermissionKind.MICROPHONE) +
            if (video) listOf(PermissionKind.CAMERA) else emptyList()) {
            result(port.start(video))
        }
    }

    /** Camera toggle: ON requires CAMERA like a call start. */
    fun setCameraChecked(on: Boolean) {
        // Turning the camera off never needs a permission.
        if (!on) { call.setCamera(false); return }
        withPermissions(listOf(PermissionKind.CAMERA)) { call.setCamera(true) }
    }

    /**
     * Check permissions before running [then]; on denial, cancel the action and notify the UI
     * through [CallGate.denied]. [CallGate.forceGranted] skips the checks, [CallGate.forceDenied]
     * denies without a request.
     */
    private fun withPermissions(kinds: List<PermissionKind>, then: () -> Unit) {
        // With forceGranted set, then() runs without checking any permission.
        if (CallGate.forceGranted) { then(); return }
        // The kinds keep their order, so need.first() is the earliest requested kind that is still
        // missing.
        val need = kinds.filter { CallGate.forceDenied || !Permissions.isGranted(appContext, it) }
        // When everything is already granted, then() runs synchronously before this method
        // returns.
        if (need.isEmpty()) { then(); return }
        // ask is read once, so the null check and the call below use the same handler.
        val ask = CallGate.ask
        // Without a handler no request is made; the first missing kind goes to CallGate.denied and
        // the action is dropped.
        if (CallGate.forceDenied || ask == null) {
            CallGate.denied.value = need.first()
            Diagnostics.log("call.permission", "denied ${need.first().name.lowercase()} (no request)")
            return
        }
        Diagnostics.log("call.permission", "ask ${need.joinToString { it.name.lowercase() }}")
        // Only kinds with a manifest permission are requested. The results are keyed by manifest
        // name, and an absent entry counts as denied.
        ask(need.mapNotNull { it.manifest }.toTypedArray()) { results ->
            // Kinds without a manifest permission are never counted as denied.
            val miss = need.firstOrNull {
                val manifest = it.manifest
                manifest != null && results[manifest] != true
            }
            // then() runs only when ask delivers its results; if the callback never fires, the
            // action never runs.
            if (miss == null) then()
            else {
                // Only the first missing kind is reported, even when several were refused.
                CallGate.denied.value = miss
                Diagnostics.log("call.permission", "denied ${miss.name.lowercase()}")
            }
        }
    }

    /** Missed calls started after [seenAt], as counted by [CallText.countsInBadge]. */
    fun missedCount(records: List<CallRecord>, seenAt: Long): Int =
        records.count { CallText.countsInBadge(it) && it.startedAt.time > seenAt }

    /** Mark missed calls as seen now: in memory, in [flagsPrefs] and in the history port. */
    fun markMissedSeen(reason: String) {
        val now = System.currentTimeMillis()
        // In-memory first, then persisted.
        _missedSeenAt.value = now
        flagsPrefs.edit().putLong("calls.missedSeenAt", now).apply()
        // With no history port, only the local seen time changes.
        history?.missedCallsSeen()
        Diagnostics.log("calls.missedSeen", "reason=$reason records=${_records.value.size}")
    }

    /** Last top-level tab, persisted in [flagsPrefs]; defaults to "chats". */
    var lastTab: String
        get() = flagsPrefs.getString("lastTab", "chats") ?: "chats"
        set(v) { flagsPrefs.edit().putString("lastTab", v).apply() }

    /**
     * Computed from the current list on each read; this is not a flow, so readers are not notified
     * when it changes.
     */
    val unreadConversations: Int get() = _conversations.value.count { it.unread > 0 }
    /**
     * For example, with three badge-counted records of which two started after the seen time, this
     * returns 2.
     */
    val missedCalls: Int get() = missedCount(_records.value, _missedSeenAt.value)

    /**
     * Linear search over the mirrored list; returns the first match, or null for an unknown id.
     */
    fun conversation(id: String): Conversation? = _conversations.value.firstOrNull { it.conversationId == id }

    /** Contact by userId, or null when unknown. */
    fun peer(userId: String): PeerRef? = _contacts.value.firstOrNull { it.userId == userId }
}

/*
 * Boolean flags stored by key in flagsPrefs; keys never set read as false.
 */
internal fun Stores.appearancePrefsFlag(key: String): Boolean = flagsPrefs.getBoolean(key, false)
internal fun Stores.setAppearancePrefsFlag(key: String, v: Boolean) {
    flagsPrefs.edit().putBoolean(key, v).apply()
}
