/*
 * Keeps the local user's view of one call in step with the call's state: syncUi reads a CallInfo
 * snapshot, decides whether it is an incoming or outgoing invite, an accepted call or an ended
 * one, and drives the system call surface, the in-app notice, the ongoing-call screen and the
 * ringtone to match. An incoming invite goes to the system surface first, then to an in-app
 * notice, and only if that notice is not shown to this class's own ringtone. An accept or reject
 * tapped before the invite reaches the current call is remembered and applied later. clearUi is
 * the shared teardown for every surface.
 */
package galledor.messenger.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.PeerRef

class CoreCall : CallPort {
    private lateinit var scope: CoroutineScope
    internal lateinit var link: ChatLink
    private lateinit var media: CallMedia
    private lateinit var names: Names
    private var sounds: CallSounds? = null
    private lateinit var myId: () -> String
    private lateinit var foreground: () -> Boolean
    internal var system: CallSystem? = null
    internal lateinit var serverClock: ServerClock
    internal lateinit var recent: RecentCalls
    /**
     * Expiry of each invite, keyed by call id, which showNotice passes to noticeTimeoutMs. clearUi
     * drops the entry.
     */
    private val inviteExpiresAt = HashMap<String, Long>()
    private var pendingReject: String? = null
    private var pendingRejectSrc: CallEndSource? = null
    internal var pendingAccept: String? = null
    private var ongoingFor: String? = null
    private var ongoingVideo: Pair<String, Boolean>? = null
    private var ownRingFor: String? = null
    private var noticeFailed: String? = null
    internal var shownIncoming: String? = null

    internal var pendingAcceptJob: Job? = null
    /**
     * Accepts at once if the current call is this invite. Otherwise it stores the id and starts a
     * 20-second timeout for it.
     */
    fun acceptWhenReady(callId: String) {
        val c = call
        if (c != null && c.id == callId && c.state == "invited") {
            accept()
            return
        }
        pendingAccept = callId
        CoreLog.i("CALL", "ответ на ${short_(callId)} запомнен до подключения")
        // Only the newest remembered answer keeps a live timeout.
        pendingAcceptJob?.cancel()
        // Drop the remembered answer if the server never delivers the invite.
        pendingAcceptJob = scope.launch {
            delay(20_000L)
            // If the answer was used or replaced during the wait, the timer does nothing.
            if (pendingAccept == callId) {
                pendingAccept = null
                CoreLog.e(
                    "CALL",
                    "ответ на ${short_(callId)}: сервер не прислал вызов за 20 с — снимаю"
                )
                clearUi(callId, "failed")
            }
        }
    }

    fun rejectWhenReady(callId: String) {
        val c = call
        if (c != null && c.id == callId && c.state == "invited") {
            reject()
            return
        }
        pendingReject = callId
        // The end source falls back to UI when none has been set.
        pendingRejectSrc = endSrc ?: CallEndSource.UI
        // Marks the call dismissed and clears its surfaces now, so the rejection is visible before
        // the invite arrives.
        recent.mark(callId, RecentCalls.Kind.DISMISSED)
        clearUi(callId, "rejected")
        CoreLog.i("CALL", "отклонение ${short_(callId)} запомнено до подключения")
    }

    internal var call: CallInfo? = null
    private var dialedFor: String? = null
    private var ui: CallUi? = null
    private var onCallBoundary: (() -> Unit)? = null
    private var endSrc: CallEndSource? = null
    internal val systemIncoming: HashMap<String, Pair<PeerRef, Boolean>> = hashMapOf()

    private fun syncUi(c: CallInfo) {
        val me = me() ?: return
        // Direction comes from the caller and callee ids while the state is "invited". For
        // example, callerId == me gives outgoing, which reports it to the system and opens the
        // ongoing screen.
        val incoming = c.state == "invited" && c.calleeId == me
        val outgoing = c.state == "invited" && c.callerId == me
        val video = c.mediaType == "video"
        if (incoming) {
            announceIncoming(c.id, peerOf(c, me), video)
            reportShownFromSocket(c.id)
            if (noticeFailed == c.id) {
                ringOwn(c.id)
            }
        }
        if (outgoing) system?.outgoing(c.id, peerOf(c, me), video)
        // Once the call stops being an incoming invite, its notice is removed, and the ongoing
        // screen is kept.
        if (!incoming && shownIncoming == c.id) {
            shownIncoming = null
            ui?.clear(c.id, false)
        }
        // The ongoingFor check makes showOngoing run once per call id, even though syncUi runs
        // again on every snapshot.
        if ((c.state == "accepted" || outgoing) && ongoingFor != c.id) {
            ongoingFor = c.id
            ongoingVideo = c.id to video
            ui?.showOngoing(c.id, peerOf(c, me), video)
        }
        if (c.state == "accepted") system?.active(c.id)
        if (c.state == "ended") {
            recent.mark(c.id, RecentCalls.Kind.ENDED)
            clearUi(c.id, c.reason)
            onCallBoundary?.invoke()
        }
    }

    private fun announceIncoming(callId: String, peer: PeerRef, video: Boolean) {
        val sys = system
        // A call the system accepted is recorded in systemIncoming. Otherwise the in-app notice is
        // tried.
        if (sys != null && sys.incoming(callId, peer, video)) {
            systemIncoming[callId] = peer to video
        } else {
            showNotice(callId, peer, video)
        }
    }

    private fun showNotice(callId: String, peer: PeerRef, video: Boolean) {
        // Showing the same notice a second time is skipped.
        if (shownIncoming == callId) return
        val shown = ui?.showIncoming(
            callId, peer, video, names.phone(peer.userId), foreground(),
            CoreCall.noticeTimeoutMs(inviteExpiresAt[callId], serverClock.now()),
        ) ?: false
        if (shown) {
            shownIncoming = callId
            // If the own ringtone was already playing for this call, it stops, because the notice
            // now does the ringing.
            if (ownRingFor == callId) {
                sounds?.stop()
                CoreLog.i(
                    "CALL",
                    "входящий ${short_(callId)}: уведомление показано — своя мелодия смолкла, звенит уведомление",
                )
            }
        } else {
            noticeFailed = callId
            ringOwn(callId)
        }
    }

    fun onScreenChanged(onScreen: Boolean) {
        if (onScreen) checkMicPermission()
        if (onScreen && call?.state == "accepted") media.resumeCamera()
        else if (onScreen && dialedFor == call?.id && call?.state == "invited") media.resumeCamera()
        // Screen changes reach the shown notice, except when it belongs to the current call and
        // that call is no longer invited.
        shownIncoming?.let { if (call?.id != it || call?.state == "invited") ui?.screenChanged(it, onScreen) }
    }

    private fun ringOwn(callId: String) {
        val c = call
        // The own ringtone plays only for the current invite addressed to me, at most once per
        // call, and never while a notice is shown.
        if (c != null && c.id == callId && c.state == "invited" && c.calleeId == me()
                && ownRingFor != callId && shownIncoming != callId) {
            ownRingFor = callId
            CoreLog.e(
                "CALL",
                "входящий ${short_(callId)}: уведомление не показано — мелодия своим проигрывателем, «Не беспокоить» к ней не применится",
            )
            sounds?.ringIncoming()
        }
    }

    /**
     * Resets shownIncoming and ongoingFor only when they match callId. It then clears the ui,
     * passing whether the ongoing screen belonged to this call.
     */
    internal fun clearUi(callId: String, reason: String?) {
        inviteExpiresAt.remove(callId)
        val shown = shownIncoming == callId
        val onScreen = ongoingFor == callId
        if (shown) shownIncoming = null
        if (onScreen) ongoingFor = null
        ui?.clear(callId, onScreen)
        systemIncoming.remove(callId)
        system?.ended(callId, reason)
    }

    private fun list(a: JSONArray): List<JSONObject> =
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    /**
     * The id from the link takes precedence, and the myId provider is the fallback.
     */
    private fun me(): String? = link.userId.value ?: myId()
}
