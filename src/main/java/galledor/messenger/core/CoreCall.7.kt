/*
 * Tracks one current call and turns its server-reported states into actions. react prepares media
 * on invite, starts it on accept and on end stops it, plays the outcome sound and writes history.
 * mediaFor holds the id of the call whose media was started, so only that call stops media and any
 * other call just undoes its prepare. stateSyncSeen holds the ids the server returned during
 * reconciliation. closeCallsUnknownToServer and resolveHeldInvite read it, so it has to be filled
 * before they run. Phone calls from other apps and a missing microphone permission can also
 * cancel, reject or end the call.
 */
package galledor.messenger.core

import kotlinx.coroutines.Job
import org.json.JSONObject
import java.util.UUID
import galledor.messenger.ui.AudioOutput
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.VideoOffer

class CoreCall(
    internal val link: ChatLink,
    private val media: CallMedia,
    private val sounds: CallSounds? = null,
    private val history: CoreCallHistory? = null,
    /** Есть ли runtime-разрешение на микрофон. */
    private val micGranted: () -> Boolean = { true },
    /** Системный слой звонка; null — его нет. */
    internal val system: CallSystem? = null
) : CallPort {
    // The single tracked call; its state is one of the strings invited, accepted or ended.
    internal var call: CallInfo? = null
    private var chosenOutput: String? = null
    private var connectedAt: Long? = null
    // Callee id and media type of a pending create; previousCallEnding falls back to an empty
    // callee and audio when this is null.
    private var createFor: Pair<String, String>? = null
    private var diagCallId: String? = null
    private var heldInvite: JSONObject? = null
    private var mediaFor: String? = null
    private var offerJob: Job? = null
    private var ongoingVideo: Pair<String, Boolean>? = null
    // A call id paired with a relay node; react uses the node only for an accepted call with that
    // same id.
    private var ownRelayFor: Pair<String, String>? = null

    private var peerCameraPaused = false

    private var peerOnHold = false
    internal var pendingAccept: String? = null
    internal var pendingAcceptJob: Job? = null
    private var pendingReject: String? = null
    private var routeVpnNode: String? = null

    private var sentCamera: SentCamera? = null

    private var sentHold: Pair<String, Boolean>? = null
    internal var shownIncoming: String? = null
    private var systemSpeaker: Boolean? = null
    private var videoDeclined = false
    private var videoOffer: VideoOffer? = null
    private var iceServers: List<JSONObject> = emptyList()
    private val stateSyncSeen = HashSet<String>()
    private var peerCameraOn = true
    internal val recent = RecentCalls()
    // Incoming calls shown through the system layer, keyed by call id; these keys are checked in
    // reconciliation along with shownIncoming.
    internal val systemIncoming = HashMap<String, Pair<PeerRef, Boolean>>()
    private val systemOutputs = HashMap<String, Pair<List<AudioOutput>, AudioOutput>>()

    fun closeCallsUnknownToServer() {
        val shown = listOfNotNull(shownIncoming).toSet() + systemIncoming.keys
        // Shown incoming calls are dismissed when they are not the current call and the server did
        // not return them. For example, shownIncoming A, systemIncoming keys {A, B} and seen {A}
        // dismiss only B.
        for (id in shown.filter { it != call?.id && it !in stateSyncSeen }) {
            CoreLog.i("CALL", "вызов ${short_(id)} из push серверу не известен — убираю уведомление")
            // A deferred accept for that id is cleared and its job cancelled, so it cannot act
            // after its notification is gone.
            if (pendingAccept == id) { pendingAccept = null; pendingAcceptJob?.cancel() }
            recent.mark(id, RecentCalls.Kind.DISMISSED)
            clearUi(id, "cancelled")
        }
        // Отказ от звонка, которого сервер не прислал в сверке, больше не держим.
        pendingReject?.takeIf { it !in stateSyncSeen }?.let { pendingReject = null }
        // A live current call that the server did not return is ended locally. An incoming invite
        // still waiting on us counts as no_answer, and anything else counts as failed.
        call?.takeIf { it.state != "ended" && it.id !in stateSyncSeen }?.let {
            endLocally(
                if (it.state == "invited" && it.calleeId == me()) "no_answer" else "failed",
                "серверу не известен после переподключения", src = CallEndSource.LINK)
        }
    }

    // --- звонок ---

    private fun react(c: CallInfo) {
        // Nothing happens until our own id is known; a call counts as outgoing when we are its
        // caller.
        val me = me() ?: return
        val outgoing = c.callerId == me
        when (c.state) {
            "invited" -> {
                // Новый звонок: сбрасываем всё, что осталось от прошлого.
                if (mediaFor != c.id) CallAudioTrail.reset()
                connectedAt = null
                peerCameraOn = true
                peerCameraPaused = false
                sentCamera = null
                ongoingVideo = null
                videoDeclined = false
                systemSpeaker = null
                // Only output lists that belong to this call are kept; entries left from earlier
                // calls are dropped.
                systemOutputs.keys.retainAll(setOf(c.id))
                chosenOutput = null
                peerOnHold = false
                sentHold = null
                // Гудок только исходящему аудиозвонку.
                if (outgoing && c.mediaType != "video") sounds?.ringback()
                media.prepare(c.id, iceServers)
            }
            "ended" -> {
                systemOutputs.remove(c.id)
                offerJob?.cancel()
                videoOffer = null
                peerOnHold = false
                sentHold = null
                sentCamera = null
                // Only the call that started media stops it, with the server's reason; any other
                // call just undoes the prepare done at invite.
                if (mediaFor == c.id) {
                    media.stop(c.reason)
                    mediaFor = null
                } else {
                    media.unprepare(c.id)
                }
                sounds?.outcome(c.reason, outgoing)
                history?.add(c, outgoing, connectedAt, System.currentTimeMillis(), peerOf(c, me))
            }
            "accepted" -> if (mediaFor != c.id) {
                // Checking mediaFor first means a repeated accepted state does nothing, so media
                // starts at most once per call.
                recent.mark(c.id, RecentCalls.Kind.ANSWERED)
                sounds?.stop()
                // Без разрешения на микрофон звонок не запускаем, а завершаем.
                if (!micGranted()) {
                    CoreLog.e("CALL", "нет разрешения на микрофон — вызов ${short_(c.id)} завершаю")
                    // The end event is handed to queueFinal before the local end, because the
                    // server already considers this call accepted.
                    queueFinal(c.id, endEvent(c.id, true))
                    endLocally("failed", "нет микрофона", "mic_denied", CallEndSource.MIC)
                    return
                }
                mediaFor = c.id
                // Если звонок ведёт системный слой, выбор динамика уходит ему.
                val managing = system?.takeIf { it.manages(c.id) }
                // When the system layer manages this call, speaker changes go to it through this
                // lambda; otherwise null is passed.
                media.setRouteBySystem(managing?.let { sys -> { speaker: Boolean -> sys.setSpeaker(c.id, speaker) } })
                val diag = diagCallId == c.id
                // Свой relay учитываем, только если он выдан для этого звонка.
                val vpnNode = ownRelayFor?.takeIf { it.first == c.id }?.second
                CallRouteHint.withOwn(vpnNode, diag, routeVpnNode) {
                    media.start(c.id, outgoing, iceServers, c.mediaType == "video")
                }
            }
        }
    }

    private fun endedHere(id: String, cur: CallInfo?) = cur?.run { id == this.id && state == "ended" } == true ||
        recent.endedOrDismissed(id)

    // Settles a held incoming invite exactly once: it is cleared first, so a second call returns
    // early.
    internal fun resolveHeldInvite() {
        val held = heldInvite ?: return
        heldInvite = null
        val id = held.optString("call_id")
        val stillAlive = call?.state == "accepted"
        // The invite is shown only when our call is not accepted and the server confirmed the
        // invite's id; otherwise it is dismissed and its UI cleared.
        if (!stillAlive && id in stateSyncSeen) {
            CoreLog.i("CALL", "вызов ${short_(id)}: наш разговор закрыт — показываю входящий")
            onState(held)
        } else {
            CoreLog.e("CALL", "вызов ${short_(id)}: " +
                (if (id !in stateSyncSeen) "сервер его в сверке не прислал" else "наш разговор у сервера жив") +
                " — входящий не принимаю")
            recent.mark(id, RecentCalls.Kind.DISMISSED)
            clearUi(id, "cancelled")
        }
    }

    // Wraps the handler in bySrc with CallEndSource.OTHER_CALL.
    fun onForeignCall(state: ForeignCall) = bySrc(CallEndSource.OTHER_CALL) { onForeignCallSrc(state) }
    private fun onForeignCallSrc(state: ForeignCall) {
        // Only a call still in invited state reacts. An outgoing call is cancelled on any non-idle
        // foreign state, while an incoming call is rejected only on OFFHOOK and keeps ringing
        // during RINGING.
        val c = call?.takeIf { it.state == "invited" } ?: return
        // Звонком, который ведёт системный слой, здесь не распоряжаемся.
        if (system?.manages(c.id) == true) return
        val outgoing = c.callerId == me()
        if (outgoing && state != ForeignCall.IDLE) {
            CoreLog.i("CALL", "чужой звонок на телефоне — наш исходящий ${short_(c.id)} отменяю (ADR-182 а)")
            cancel()
        } else if (!outgoing && state == ForeignCall.OFFHOOK) {
            CoreLog.i("CALL", "приняли чужой звонок — наш входящий ${short_(c.id)} отклоняю (ADR-182 а)")
            reject()
        } else if (!outgoing && state == ForeignCall.RINGING) {
            CoreLog.i("CALL", "чужой звонок звонит — наш входящий ${short_(c.id)} звонит дальше")
        }
    }

    /**
     * Сервер ответил busy на call.create: повторяем call.end для недавнего
     * завершённого звонка и, если своего живого звонка нет, показываем
     * локально завершённый звонок с причиной previous_call_ending.
     */
    private fun previousCallEnding(exceptId: String?) {
        val now = System.currentTimeMillis()
        recent.latestEndedOrDismissed()?.let { lastId ->
            CoreLog.i("CALL", "повторяю call.end для недавнего ${short_(lastId)} — сервер считает его живым")
            // The end event for the most recent ended or dismissed call is sent again right away
            // through link.sendEvent.
            if (link.sendEvent(endEvent(lastId, false)) == null) {
                CoreLog.e("CALL",
                    "busy на call.create, а недавних завершённых здесь нет — повторять нечего")
            }
        } ?: CoreLog.e("CALL",
            "busy на call.create, а недавних завершённых здесь нет — повторять нечего")
        val call = call
        // The placeholder is set only when there is no call or it has already ended, so a live
        // call is never overwritten.
        if (call == null || call.state == "ended") {
            val pend = createFor ?: ("" to "audio")
            exceptId?.let {
                logCallEnd(it, "outgoing_pending", "failed", CallEndSource.SERVER,
                    "сервер: busy — прежний вызов ещё завершается")
            }
            // With no server id, a random local- id is used. For example, a null createFor and a
            // null exceptId give an ended audio call with an empty callee, error code 1 and
            // errorDetail previous_call_ending.
            this.call = CallInfo(
                id = exceptId ?: "local-${UUID.randomUUID()}",
                state = "ended",
                reason = "failed", errorCode = 1, callerId = me() ?: "",
                calleeId = pend.first, mediaType = pend.second, createdAt = now,
                errorDetail = "previous_call_ending")
            refresh()
        }
    }

    // Only an accepted call is checked. If the permission is gone, the call ends the same way as
    // when the permission is missing at accept time.
    internal fun checkMicPermission() {
        val c = call?.takeIf { it.state == "accepted" } ?: return
        if (!micGranted()) {
            CoreLog.e("CALL", "доступ к микрофону отозван в ходе звонка ${short_(c.id)} — завершаю")
            queueFinal(c.id, endEvent(c.id, true))
            endLocally("failed", "доступ к микрофону отозван", "mic_denied", CallEndSource.MIC)
        }
    }

}
