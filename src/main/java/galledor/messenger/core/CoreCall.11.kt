/*
 * CoreCall keeps the local view of one call and reconciles it with the server through events sent
 * over ChatLink. Hang-up events that still await a server answer live in pendingFinals, one per
 * call id. A late acceptance or a forbidden_transition reply can swap a queued cancel or reject
 * for call.end. Hold and camera state is remembered as sent, so the camera state can be repeated
 * after a reconnect. endLocally marks the call ended and then hands it to react, syncUi and
 * refresh, in that order; clearEnded later drops it and publishes null.
 */
package galledor.messenger.core

import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.CallSnapshot

class CoreCall(
    private val link: ChatLink,
    private val media: CallMedia,
    private val system: CallSystem?,
) : CallPort {

    /**
     * Published snapshot of the call; clearEnded resets it to null.
     */
    private val _current = MutableStateFlow<CallSnapshot?>(null)

    private var call: CallInfo? = null

    private var connectedAt: Long? = null

    /** Источник завершения, если endLocally не получил свой. */
    private var endSrc: CallEndSource? = null

    private var clearJob: Job? = null

    private var peerCameraOn: Boolean = false

    private var peerCameraPaused: Boolean = false

    /**
     * Last hold state sent, as a pair of call id and held flag.
     */
    private var sentHold: Pair<String, Boolean>? = null

    private var sentCamera: SentCamera? = null

    /**
     * Call id paired with the last SystemVideo reported for it, the baseline for change detection.
     */
    private var systemVideo: Pair<String, SystemVideo>? = null

    /**
     * Keyed by call id, so each call holds at most one queued hang-up, kept in insertion order.
     */
    private val pendingFinals = LinkedHashMap<String, PendingFinal>()

    /** Собеседник принял вызов, который мы уже завершили у себя. */
    private fun lateAccepted(callId: String) {
        val type = pendingFinals[callId]?.type
        // With nothing queued for this call, a fresh call.end is queued.
        if (type == null) {
            CoreLog.i("CALL", "вызов ${short_(callId)} принят после нашего конца — сообщаю серверу call.end")
            queueFinal(callId, endEvent(callId, false))
            return
        }
        // An already queued call.end covers this case, and a second one would duplicate it.
        if (type == "call.end") {
            CoreLog.i("CALL", "вызов ${short_(callId)}: call.end уже в очереди — второй не нужен")
            return
        }
        upgradeToEnd(callId, "собеседник успел принять")
    }

    /** Заменяет отбой в очереди на call.end, если там ещё не call.end. */
    private fun upgradeToEnd(callId: String, why: String) {
        val pf = pendingFinals[callId] ?: return
        if (pf.type == "call.end") return
        CoreLog.i("CALL", "отбой ${pf.type} для ${short_(callId)}: $why — заменяю на call.end")
        // The old event id is kept in replacedEventIds, so a reply that arrives later for it can
        // still be recognised.
        pf.replacedEventIds += pf.eventId
        pf.eventId = UUID.randomUUID().toString()
        pf.body = endEvent(callId, false)
        flushPendingFinals()
    }

    /** Сервер отклонил отбой: разбираем код ответа. */
    private fun finalRejected(callId: String, current: Boolean, code: String) {
        val pf = pendingFinals[callId] ?: return
        if (!current) {
            // Ответ на уже заменённый отбой.
            CoreLog.i("CALL", "отбой для ${short_(callId)}: запоздалый ответ «$code» на заменённый отбой — всё решено заменой")
            return
        }
        when {
            // The server already has the call closed, so retrying is pointless and the entry is
            // removed.
            code == "call_not_active" || code == "call_not_found" -> {
                pendingFinals.remove(callId)
                CoreLog.i("CALL", "отбой ${pf.type} для ${short_(callId)}: сервер ответил «$code» — вызов там уже закрыт, снят из очереди")
            }
            // Only cancel and reject are upgraded; a forbidden_transition on call.end falls to the
            // else branch and stays queued.
            code == "forbidden_transition" && (pf.type == "call.cancel" || pf.type == "call.reject") -> {
                // reject/cancel после принятия вызова — заменяем на call.end.
                upgradeToEnd(callId, "сервер ответил «forbidden_transition» (вызов уже принят)")
            }
            else -> {
                // Прочие ошибки: отбой остаётся в очереди.
                CoreLog.e("CALL", "сервер отклонил отбой ${pf.type} для ${short_(callId)}: $code — повторю после переподключения")
            }
        }
    }

    private fun dropPendingFinals(why: String) {
        if (pendingFinals.isEmpty()) return
        CoreLog.i("CALL", "$why: отбоев в очереди снято — ${pendingFinals.size}")
        pendingFinals.clear()
    }

    private fun sendHold(id: String, held: Boolean) {
        sentHold = id to held
        link.sendEvent(JSONObject().put("type", "call.hold").put("call_id", id).put("held", held))
    }

    /** Паузу камеры шлём только вместе с on=false. */
    private fun sendCamera(s: SentCamera) {
        sentCamera = s
        val body = JSONObject().put("type", "call.camera").put("call_id", s.callId)
            .put("on", s.on)
        // For example, on=true with paused=true sends only on=true.
        if (s.paused && !s.on) body.put("paused", true)
        link.sendEvent(body)
    }

    /** Повторяет последнее состояние камеры после переподключения. */
    private fun resendCamera() {
        val s = sentCamera ?: return
        val live = call ?: return
        // Repeats only for the same call, while it is still accepted, is a video call and local
        // video is active.
        if (live.id != s.callId || live.state != "accepted" ||
            live.mediaType != "video" || !media.video.value.isVideo()
        ) return
        sendCamera(s)
        CoreLog.i("CALL", "камера (on=${s.on}, paused=${s.paused}) повторена после переподключения")
    }

    private fun endLocally(
        reason: String,
        why: String,
        detail: String? = null,
        src: CallEndSource? = null,
    ) {
        val cur = call ?: return
        // A second end for the same call is ignored, so the state, version and log entry change
        // once.
        if (cur.state == "ended") return
        CoreLog.i("CALL", "вызов ${short_(cur.id)} закрыт у себя: $why ($reason)")
        // The source is taken from the argument first, then endSrc, then UI.
        logCallEnd(cur.id, cur.state, reason, src ?: endSrc ?: CallEndSource.UI, why)
        val ended = cur.copy(
            state = "ended",
            reason = reason,
            version = cur.version + 1,
            detail = detail,
        )
        call = ended
        react(ended)
        syncUi(ended)
        refresh()
    }

    /** Сообщает CallSystem видео-состояние вызова, только когда оно изменилось. */
    private fun reportSystemVideo(c: CallInfo, video: Boolean, v: VideoInfo) {
        val sys = system ?: return
        if (!sys.manages(c.id)) return
        val isSessionCall = c.id == systemVideo?.first
        // A video call outside the session is skipped until local video is active.
        if (!isSessionCall && c.mediaType == "video" && !v.isVideo()) return
        // For example, cameraOn=true with paused=true reports the camera as off but paused.
        val reported = if (video) SystemVideo(
            v.cameraOn && !v.paused,
            peerCameraOn,
            v.paused || peerCameraPaused,
        ) else SystemVideo.AUDIO
        // For a new call the baseline is SystemVideo.initial for its media type, so an unchanged
        // initial state is never sent.
        val last = systemVideo.takeIf { isSessionCall }?.second
            ?: SystemVideo.initial(c.mediaType == "video")
        systemVideo = c.id to reported
        if (reported != last) sys.video(c.id, reported)
    }

    private fun clearEnded() {
        // Only an ended call is cleared; a live call keeps its state.
        if (call?.state != "ended") return
        clearJob?.cancel()
        call = null
        connectedAt = null
        _current.value = null
    }
}
