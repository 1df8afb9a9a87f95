/*
 * Turns call actions from the UI port into call.* events sent over the link and keeps the current
 * call in call, calling refresh after each change. Before the server answers call.create,
 * pendingCreate stands in for the call. Cancelling in that gap can close the "Calling…" screen as
 * an ended call, or arm lateCancel so that a call later arriving for the same callee is cancelled
 * or ended by its call_id. acceptSent keeps repeated accepts of one call from sending twice. Mute,
 * speaker and output choice go through media, and a coroutine polls the media byte counters every
 * audioCheckMs until stopAudioWatch cancels it.
 */
package galledor.messenger.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import galledor.messenger.ui.AudioProblem
import galledor.messenger.ui.CallPort

/** Как долго после отмены мы помним «вызов может прийти после отмены». */
private const val LATE_CANCEL_WINDOW_MS = 120_000L

/**
 * Звонки: жизненный цикл call.*, удержание, выбор устройства вывода
 * и сторож слышимости.
 */
class CoreCall(
    internal val link: ChatLink,
    private val scope: CoroutineScope,
    private val media: CallMedia,
    private val sounds: CallSounds?,
    private val micGranted: () -> Boolean,
    internal val system: CallSystem?,
    /** Шаг сторожа слышимости, мс. */
    private val audioCheckMs: Long,
    private val clock: () -> Long,
    private val audioFlow: AudioFlow,
    internal val recent: RecentCalls,
) : CallPort {

    /**
     * Callee address and clock() time of the cancel; lateCancelled compares at against
     * LATE_CANCEL_WINDOW_MS.
     */
    private class LateCancel(val to: String, val at: Long)

    /** Корутина сторожа слышимости (см. [startAudioWatch]). */
    private var audioWatch: Job? = null

    /**
     * Reset by stopAudioWatch, which logs only when a problem was actually set.
     */
    private var audioProblem: AudioProblem? = null

    /**
     * Current call; the states compared in this class are "invited", "accepted" and "ended".
     */
    internal var call: CallInfo? = null
    /** Устройство вывода, выбранное руками во время текущего звонка. */
    private var chosenOutput: String? = null
    /** Кто завершил звонок локально. */
    private var endSrc: CallEndSource? = null

    /**
     * Последний отправленный call.accept как (call_id, результат отправки) —
     * повторное нажатие того же вызова второй call.accept не шлёт.
     */
    private var acceptSent: Pair<String, String?>? = null

    /**
     * Отмена ДО ответа сервера: вызов (call_id выдаёт сервер) может
     * прийти уже после неё. Живёт до прихода вызова этому адресату или таймаута.
     */
    private var lateCancel: LateCancel? = null

    /**
     * Non-null while call.create waits for the server; cancel and end check it before looking at
     * call.
     */
    internal var pendingCreate: PendingCreate? = null

    /** Экран «Вызов…» закрыт до ответа сервера: показываем его как завершённый звонок. */
    private fun earlyEnded(p: PendingCreate, reason: String, why: String) {
        val c = call
        // A call that exists and is not ended means the server already answered, so the pending
        // screen must not replace it.
        if (c != null && c.state != "ended") return
        CoreLog.i("CALL", "экран «Вызов…» ${short(p.eventId)} закрыт до ответа сервера: $why ($reason)")
        // Example: reason "cancelled" with endSrc null gives UI; a why starting with "сервер"
        // gives SERVER; any unmatched why falls through to SIGNOUT.
        val src = when {
            reason == "cancelled" -> endSrc ?: CallEndSource.UI
            why.startsWith("сервер") -> CallEndSource.SERVER
            why == "предел ожидания связи" -> CallEndSource.LINK
            else -> CallEndSource.SIGNOUT
        }
        logCallEnd(p.eventId, "outgoing_pending", reason, src, why)
        // No call_id exists yet, so the ended record uses the pending event id, with me() or an
        // empty string as caller.
        call = CallInfo(p.eventId, "ended", reason, 1, me() ?: "", p.to, p.mt, System.currentTimeMillis())
        refresh()
    }

    /**
     * Пришедший вызов отменён пользователем ещё до ответа сервера на call.create:
     * отменяем или завершаем его по call_id. true — вызов поглощён.
     */
    private fun lateCancelled(info: CallInfo): Boolean {
        val late = lateCancel ?: return false
        // A newer pending create, or a call to a different callee, leaves the record armed.
        if (pendingCreate != null || info.calleeId != late.to) return false
        // Calls already current or already in recent are not consumed here.
        if (call?.id == info.id || recent.kind(info.id) != null) return false
        // The record is cleared before the window check, so it is used at most once. Example:
        // cancel at 0 and call at 130000 gives 130000 > 120000, and the call is handled normally.
        lateCancel = null
        if (clock() - late.at > LATE_CANCEL_WINDOW_MS) return false
        // Marking ENDED makes a repeat of this call_id fail the recent.kind check above.
        recent.mark(info.id, RecentCalls.Kind.ENDED)
        when (info.state) {
            "invited" -> {
                CoreLog.i("CALL", "вызов ${short(info.id)} пришёл после отмены до ответа сервера — отменяю по call_id")
                act("call.cancel", info.id)
            }
            "accepted" -> {
                CoreLog.i("CALL", "вызов ${short(info.id)} принят после отмены до ответа сервера — завершаю")
                // An accepted call can no longer be cancelled, so a final end event is queued
                // instead.
                queueFinal(info.id, endEvent(info.id, false))
            }
            else -> CoreLog.i("CALL", "вызов ${short(info.id)} после отмены до ответа сервера уже ${info.state} — отменять нечего")
        }
        return true
    }

    override fun accept() {
        // Only an incoming invite where this user is the callee can be accepted.
        val c = call?.takeIf { it.state == "invited" && it.calleeId == me() }
        if (c == null) {
            CoreLog.i("CALL", "принять: входящего нет")
            return
        }
        // The microphone check comes before the duplicate check, so a missing permission rejects
        // the call even after an accept was sent.
        if (!micGranted()) {
            CoreLog.e("CALL", "принять ${short(c.id)}: нет разрешения на микрофон — отклоняю")
            act("call.reject", c.id)
            endLocally("failed", "нет микрофона", src = CallEndSource.MIC)
            return
        }
        // The same call_id sends nothing again; a different call_id replaces the stored pair.
        if (acceptSent?.first == c.id) {
            CoreLog.i("CALL", "принять ${short(c.id)}: ответ уже отправлен — повтор пропущен (Д-158)")
            return
        }
        sounds?.stop()
        acceptSent = c.id to link.sendEvent(JSONObject().put("type", "call.accept").put("call_id", c.id))
    }

    override fun reject() {
        val c = call
        if (c != null && c.state == "invited") {
            act("call.reject", c.id)
            endLocally("rejected", "отклонили сами")
        }
    }

    override fun cancel() {
        // The pending path returns early and never touches call.
        pendingCreate?.let { pc ->
            dropPendingCreate(pc)
            // call.create уже ушёл — вызов ещё может прийти, его отменим по call_id
            if (pc.sends > 0) {
                // Armed only when call.create went out at least once; with zero sends the server
                // never heard of the call.
                lateCancel = LateCancel(pc.to, clock())
            }
            CoreLog.i(
                "CALL",
                "call.create ${short(pc.eventId)} отменён до ответа сервера: " +
                    (if (pc.sends == 0) "не отправлялся — серверу ничего"
                    else "уже отправлен — вызов, если придёт, отменю по call_id")
            )
            // Without a shown screen, nothing is recorded as ended.
            if (pc.screen) {
                earlyEnded(pc, "cancelled", "отменили сами")
            }
            return
        }
        val c = call
        if (c != null && c.state == "invited") {
            act("call.cancel", c.id)
            endLocally("cancelled", "отменили сами")
        }
    }

    override fun end() {
        // With a create pending and no live call, end acts as cancel; a live invited or accepted
        // call falls through.
        if (pendingCreate != null) {
            val state = call?.state
            if (state == null || state == "ended") {
                cancel()
                return
            }
        }
        val c = call ?: return
        val state2 = c.state
        if (state2 == "invited") {
            // For an invite, the caller cancels and the callee rejects.
            if (c.callerId == me()) cancel() else reject()
            return
        }
        // Ended or other states send nothing.
        if (state2 != "accepted") return
        act("call.end", c.id)
        endLocally("completed", "завершили сами")
    }

    override fun setMicMuted(muted: Boolean) {
        // Unmuting a held call needs the system to resume it; if that fails, mute stays as it was.
        if (!muted && media.held) {
            val id = call?.id
            if (id == null || system?.resume(id) != true) {
                CoreLog.e("CALL", "микрофон не включён: вызов на удержании, пока идёт обычный звонок")
                refresh()
                return
            }
        }
        media.muted = muted
        refresh()
    }

    /**
     * The external id goes through callIdOf before the shared resume path.
     */
    override fun resumeCall(callId: String) = resumeByUser(callIdOf(callId))

    fun resumeByUser(callId: String) {
        if (call?.id == callId && media.held) {
            if (system?.resume(callId, true) == true) return
            CoreLog.e("CALL", "«Вернуться к разговору» ${short(callId)}: система не сняла удержание")
            return
        }
        CoreLog.i("CALL", "«Вернуться к разговору» ${short(callId)}: вызов не на удержании")
    }

    override fun setSpeaker(on: Boolean) {
        CoreLog.i("CALL", "звук: просят ${if (on) "громкую" else "трубку"}")
        // Switching speaker drops any device picked by hand.
        chosenOutput = null
        media.speaker = on
        refresh()
    }

    override fun setAudioOutput(id: String) {
        val callId = call?.id ?: run {
            CoreLog.e("CALL", "звук: выбор устройства без звонка — пропуск")
            return
        }
        // список устройств читаем заново в момент выбора
        val current = outputsNow().first
        val output = current.firstOrNull { it.id == id }
        if (output == null) {
            CoreLog.e("CALL", "звук: устройства нет в списке (${current.size} доступно) — без изменений")
            refresh()
            return
        }
        CoreLog.i("CALL", "звук: выбрано ${AudioOutputs.describe(output)}")
        chosenOutput = id
        // A device picked by hand overrides the automatic speaker choice.
        media.dropAutoSpeaker()
        selectOutput(callId, id)
    }

    /** Сторож слышимости: раз в [audioCheckMs] снимает счётчики байтов медиа. */
    internal fun startAudioWatch() {
        // Calling start while the watch runs does nothing, so no second loop starts.
        if (audioWatch?.isActive == true) return
        // audioFlow is reset with the current time before the first sample.
        audioFlow.reset(clock())
        audioWatch = scope.launch {
            // The loop only ends when the Job is cancelled.
            while (true) {
                delay(audioCheckMs)
                media.audioBytes { sent, received -> onAudioBytes(sent, received) }
            }
        }
    }

    internal fun stopAudioWatch() {
        audioWatch?.cancel()
        // Clearing the Job lets the next startAudioWatch launch a fresh loop.
        audioWatch = null
        if (audioProblem != null) {
            audioProblem = null
            CoreLog.i("CALL", "звук: проверка остановлена (медиа не соединено)")
        }
    }

}
