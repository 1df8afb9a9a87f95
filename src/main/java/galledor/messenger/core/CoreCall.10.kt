/*
 * Runs one call behind the CallPort interface. It holds the current call and samples audio byte
 * counters to detect audio problems. It sends the audio output choice either to the system call
 * service or to the call media. It also runs the mid-call video handshake with the peer. A video
 * offer is either absent, OUTGOING or INCOMING, and each offer starts a cancellable timer on the
 * shared scope. Call-ending events go into a queue keyed by call id, which is sent once the link
 * has a user id. Most state changes end with a refresh() call.
 */
package galledor.messenger.core

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import galledor.messenger.ui.AudioOutput
import galledor.messenger.ui.AudioProblem
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.VideoOffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class CoreCall(
    internal val system: CallSystem?,
    internal val link: ChatLink,
    private val media: CallMedia,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val audioSilenceMs: Long,
    private val videoOfferTimeoutMs: Long,
) : CallPort {

    /**
     * The current call. Its state string "accepted" is what allows audio sampling, video requests
     * and video relayout.
     */
    internal var call: CallInfo? = null

    /**
     * The last problem reported by AudioFlow. Each new sample is compared with it, so only changes
     * are logged.
     */
    private var audioProblem: AudioProblem? = null
    /**
     * onAudioBytes ignores every sample unless this job exists and is still active.
     */
    private var audioWatch: Job? = null
    /**
     * The device id the user picked. fallbackIfGone clears it once that device disappears.
     */
    private var chosenOutput: String? = null
    /**
     * The peer's hold flag. It is OR-ed with the local media hold before audio is judged.
     */
    private var peerOnHold = false

    // Отбои звонков, ещё не подтверждённые сервером, по id звонка.
    private val pendingFinals = LinkedHashMap<String, PendingFinal>()

    // Чьё предложение включить видео сейчас ждёт ответа.
    private var videoOffer: VideoOffer? = null

    // Таймер ожидания ответа на предложение видео.
    private var offerJob: Job? = null

    // Отказ от видео показывается несколько секунд.
    private var videoDeclined = false

    // Оценка того, идёт ли звук в обе стороны.
    private val audioFlow = AudioFlow(clock)

    /** Новый замер звука: при смене проблемы — запись в журнал и обновление. */
    private fun onAudioBytes(sent: Long?, received: Long?) {
        val c = call
        // Samples that arrive before the call is accepted, or after the watch stops, are dropped
        // entirely.
        if (c == null || c.state != "accepted" || audioWatch?.isActive != true) return
        val onHold = media.held || peerOnHold
        // sample returns the current problem or null. After it, incomingSilent and receivedGrew
        // describe this same sample and feed the repair call below.
        val now = audioFlow.sample(clock(), sent, received, media.muted, onHold)
        media.audioRepair(audioFlow.incomingSilent, audioFlow.receivedGrew, onHold)
        // note is non-null only when something should be logged. The silence limit is passed in
        // whole seconds, so both 8_000 ms and 8_500 ms become 8.
        val note = AudioFlow.note(audioProblem, now, onHold, media.muted, audioSilenceMs / 1000)
        if (note != null) {
            // A newly found problem is logged as an error, and a cleared one as info.
            if (now != null) CoreLog.e("CALL", note) else CoreLog.i("CALL", note)
            audioProblem = now
            refresh()
        }
    }

    /**
     * Выбор вывода звука: звонок, который ведёт система, переключает она,
     * остальные — медиа звонка.
     */
    private fun selectOutput(callId: String, id: String) {
        // system is nullable, so the == true check sends the choice to media when there is no
        // system or it does not manage this call.
        if (system?.manages(callId) == true) system.setOutput(callId, id)
        else media.setOutput(id)
    }

    /** Снимок вывода звука для этого звонка, если система ведёт его сама. */
    private val systemOutputs = HashMap<String, Pair<List<AudioOutput>, AudioOutput?>>()
    /**
     * With no call, the result is an empty list and null. A system-managed call with no stored
     * snapshot gives the same result.
     */
    private fun outputsNow(): Pair<List<AudioOutput>, AudioOutput?> {
        val c = call ?: return emptyList<AudioOutput>() to null
        if (system?.manages(c.id) == true) return systemOutputs[c.id] ?: (emptyList<AudioOutput>() to null)
        @Suppress("UNCHECKED_CAST")
        return media.outputs.value as Pair<List<AudioOutput>, AudioOutput?>
    }

    internal fun fallbackIfGone(list: List<AudioOutput>) {
        val c = call ?: return
        // When fallbackFor gives null, the current choice stays as it is.
        val next = AudioOutputs.fallbackFor(chosenOutput, list) ?: return
        CoreLog.i("CALL", "звук: выбранное устройство пропало — откат на ${AudioOutputs.describe(next)}")
        // chosenOutput is cleared before switching, so the fallback device is not kept as the
        // user's own pick.
        chosenOutput = null
        selectOutput(c.id, next.id)
    }

    override fun setCamera(on: Boolean) {
        media.setCamera(on)
        refresh()
    }

    override fun switchCamera() { media.switchCamera() }

    override fun remoteVideoView() = media.remoteView()

    /** Перерисовать видео, пока идёт разговор. */
    fun relayoutVideo(why: String) {
        // Outside an accepted call the request does nothing.
        if (call?.state == "accepted") media.relayoutVideo(why)
    }

    override fun localVideoView() = media.localView()


    // ---- видео по уже идущему звонку: запрос, ответ, переход на аудио ----

    override fun requestVideo() {
        val c = call?.takeIf { it.state == "accepted" }
        if (c == null) {
            CoreLog.i("CALL", "видео: разговора нет — запрос не отправлен")
            return
        }
        // A second request is refused while video already runs or an offer is pending, so only one
        // offer timer exists.
        if (media.video.value.isVideo || videoOffer != null) {
            CoreLog.i("CALL", "видео: уже идёт или запрос уже отправлен")
            return
        }
        // Без активной связи запрос не отправляем.
        if (media.state.value != MediaState.ACTIVE) {
            CoreLog.e("CALL", "видео: связи сейчас нет (${media.state.value}) — запрос не отправлен")
            return
        }
        // The request goes to the peer first. An outgoing offer that times out flashes the
        // declined state, just as a real decline does.
        sendVideo(c.id, "request")
        videoOffer = VideoOffer.OUTGOING
        armOfferTimer(declinedOnTimeout = true)
        CoreLog.i("CALL", "видео: запрос собеседнику")
        refresh()
    }

    override fun answerVideo(accept: Boolean) {
        // An answer is accepted only while an incoming offer is pending during an accepted call.
        val c = call?.takeIf { it.state == "accepted" && videoOffer == VideoOffer.INCOMING }
        if (c == null) {
            CoreLog.i("CALL", "видео: запроса собеседника нет")
            return
        }
        sendVideo(c.id, if (accept) "accept" else "decline")
        videoOffer = null
        // Cancelling the timer keeps it from firing later for this offer.
        offerJob?.cancel()
        if (accept) media.upgradeToVideo()
        CoreLog.i("CALL", "видео: ответ — ${if (accept) "включить" else "нет"}")
        refresh()
    }

    override fun switchToAudio() {
        val c = call?.takeIf { it.state == "accepted" } ?: return
        if (!media.video.value.isVideo) { CoreLog.i("CALL", "видео и так не идёт"); return }
        sendVideo(c.id, "off")
        media.downgradeToAudio()
        videoOffer = null; offerJob?.cancel()
        CoreLog.i("CALL", "видео: переход на аудио")
        refresh()
    }

    /** Сигнал собеседника по видео. */
    private fun videoSignal(action: String) {
        // Video signals that arrive with no current call are ignored without logging.
        val c = call ?: return
        when (action) {
            "request" -> if (media.video.value.isVideo) {
                // Видео уже идёт — сразу подтверждаем.
                sendVideo(c.id, "accept")
            } else {
                // An incoming offer that times out is cleared quietly, with no declined flash.
                videoOffer = VideoOffer.INCOMING
                armOfferTimer(declinedOnTimeout = false)
            }
            "accept" -> if (videoOffer == VideoOffer.OUTGOING) {
                videoOffer = null; offerJob?.cancel()
                media.upgradeToVideo()
            }
            "decline" -> if (videoOffer == VideoOffer.OUTGOING) {
                videoOffer = null; offerJob?.cancel()
                flashDeclined()
            }
            "off" -> { media.downgradeToAudio(); videoOffer = null; offerJob?.cancel() }
            else -> CoreLog.e("CALL", "видео: неизвестное действие «$action» — пропуск")
        }
        // Every action is logged and refreshed here, including unknown ones.
        CoreLog.i("CALL", "видео: от собеседника — $action")
        refresh()
    }

    private fun sendVideo(id: String, action: String) {
        // The sent event looks like {"type":"call.video","call_id":id,"action":"request"}.
        link.sendEvent(JSONObject().put("type", "call.video").put("call_id", id).put("action", action))
    }

    /** Если ответ не пришёл вовремя, предложение снимается; `decline` собеседнику
     *  при этом не шлём. */
    private fun armOfferTimer(declinedOnTimeout: Boolean) {
        // Any earlier timer is cancelled first, so only one runs at a time.
        offerJob?.cancel()
        offerJob = scope.launch {
            delay(videoOfferTimeoutMs)
            // If the offer was answered or cleared in the meantime, the timer ends quietly.
            if (videoOffer == null) return@launch
            videoOffer = null
            CoreLog.i("CALL", "видео: нет ответа за ${videoOfferTimeoutMs / 1000} с — запрос снят")
            if (declinedOnTimeout) flashDeclined() else refresh()
        }
    }

    private fun flashDeclined() {
        videoDeclined = true
        refresh()
        // The flag goes back to false after 3 s. Overlapping flashes each launch their own reset.
        scope.launch { delay(3_000); videoDeclined = false; refresh() }
    }

    private fun act(type: String, id: String) {
        // The body holds only the event type and the call id.
        queueFinal(id, JSONObject().put("type", type).put("call_id", id))
    }

    /**
     * Queued events are sent only once the link has a user id.
     */
    private fun canSendFinals(): Boolean = link.userId.value != null

    /** Ставит отбой звонка в очередь; при наличии связи очередь сразу уходит. */
    private fun queueFinal(callId: String, body: JSONObject) {
        // Only one queued event is kept per call id. A second one is ignored while the first is
        // still in the map.
        if (pendingFinals.containsKey(callId)) {
            CoreLog.i("CALL", "отбой для ${short_(callId)} уже в очереди — второй не ставлю")
            return
        }
        val queuedAt = clock()
        // Each queued event gets a random event id, which is passed to sendEvent along with the
        // body.
        pendingFinals[callId] = PendingFinal(body, queuedAt, UUID.randomUUID().toString())
        if (canSendFinals()) {
            // Flushing sends the whole queue, not just this new entry.
            flushPendingFinals()
            return
        }
        CoreLog.i(
            "CALL",
            "отбой ${body.optString("type")} для ${short_(callId)} в очереди: нет связи с сервером — уйдёт после переподключения"
        )
    }

    /** Отправляет отбои из очереди; пролежавшие 180 с и дольше выбрасываются. */
    private fun flushPendingFinals() {
        if (!canSendFinals()) return
        val now = clock()
        // The loop runs over a copy of the entries because stale entries are removed inside it.
        for ((callId, pending) in pendingFinals.entries.toList()) {
            // For example, an entry queued at 10_000 and flushed at 190_000 has waited 180_000 ms,
            // which meets the limit, so it is dropped.
            if (now - pending.queuedAt >= 180_000L) {
                pendingFinals.remove(callId)
                CoreLog.e(
                    "CALL",
                    "отбой ${pending.type} для ${short_(callId)} не отправлен: связи не было дольше 180 с — сервер закрывает вызов сам"
                )
                continue
            }
            // Sent entries stay in the map, and only stale ones are removed here. A later flush
            // sends them again under the same eventId.
            link.sendEvent(pending.body, pending.eventId)
            CoreLog.i("CALL", "отбой ${pending.type} для ${short_(callId)} отправлен")
        }
    }

    /**
     * Звонок, чей отбой в очереди отправлен под этим id события: `true` — под
     * текущим id, `false` — под одним из прежних.
     */
    private fun pendingFinalMatch(eventId: String): Pair<String, Boolean>? {
        if (eventId.isEmpty()) return null
        // The current event id is checked before the replaced ones. The first match in insertion
        // order wins.
        for ((callId, pending) in pendingFinals) {
            if (pending.eventId == eventId) return callId to true
            if (pending.replacedEventIds.contains(eventId)) return callId to false
        }
        return null
    }

}
