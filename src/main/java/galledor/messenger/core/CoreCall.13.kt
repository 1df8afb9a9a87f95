/*
 * Runs the state of the current call for the UI behind CallPort. It shows and hides VPN hints
 * while an outgoing call is dialling, logs the audio route, and writes one CALLEND line per call.
 * It also maps call ids to the key the screen uses. All of these share the mutable `call`,
 * `routeLogged` and hint fields. The timer coroutines started on `scope` change the same fields
 * later and then call refresh. Each formatted log line goes both to CoreLog and to the matching
 * list passed to the constructor.
 */
package galledor.messenger.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToLong
import org.json.JSONObject
import galledor.messenger.ui.AudioOutputKind
import galledor.messenger.ui.CallEndDetail
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.PeerRef

/**
 * The MutableList parameters collect every hint, hint-off, audio-route and CALLEND line this class
 * formats, in the order they were written.
 */
class CoreCall(
    private val scope: CoroutineScope,
    private val names: Names,
    private val media: CallMedia,
    private val foreground: () -> Boolean,
    private val clock: () -> Long,
    private val vpnDialHintShowMs: Long,
    private val vpnHintLines: MutableList<String>,
    private val vpnVideoHintLines: MutableList<String>,
    private val vpnVideoHintOffLines: MutableList<String>,
    private val audioRouteLines: MutableList<String>,
    internal val callEndLines: MutableList<String>,
) : CallPort {
    // Текущий звонок (null — звонка нет).
    private var call: CallInfo? = null

    // id звонка, для которого строка CALLEND уже записана: повторно она не пишется.
    private var callEndLogged: String? = null

    // Источник завершения звонка; bySrc подменяет его на время своего блока.
    private var endSrc: CallEndSource? = null

    // Собеседник поставил звонок на удержание.
    private var peerOnHold = false

    /**
     * Only one of the audio and video hint flags stays true: showing one kind clears the other and
     * cancels its hide job.
     */
    private var vpnHint = false          // показана VPN-подсказка (аудио)
    /**
     * Blocks showing the same kind of hint twice under one call id.
     */
    private var vpnHintCall: String? = null      // id звонка, под которым показана подсказка
    private var vpnHideJob: Job? = null
    private var vpnHoldJob: Job? = null

    // Видео-вариант VPN-подсказки.
    private var vpnVideo: VpnVideoLimit? = null
    private var vpnVideoHint = false
    private var vpnVideoHintCall: String? = null  // id звонка
    private var vpnVideoHideJob: Job? = null

    // Звонок, для которого показана подсказка при наборе, и таймер её скрытия.
    private var vpnDialHintCall: String? = null  // id звонка
    private var vpnDialHideJob: Job? = null

    // Последний записанный маршрут звука: повтор той же пары не дублирует строку в CoreLog.
    private var routeLogged: Pair<String, String>? = null  // id call + kind

    // Пара (id звонка, ключ экрана): экран может знать звонок под другим ключом.
    private var screenAlias: Pair<String, String>? = null

    /**
     * VPN-подсказка при исходящем звонке. Показывается, когда VPN подтверждён
     * (для видео — если обход VPN не отмечен как возможный и известен лимит),
     * один раз на звонок и тип. Гаснет по таймеру vpnDialHintShowMs, а также
     * при ENDED/RECONNECTING или отрицательном вердикте VPN.
     */
    private fun vpnDialHint(c: CallInfo, phase: CallPhase) {
        // Подсказка уже показана для этого звонка — только уборка.
        if (vpnDialHintCall == c.id) {
            // Hides only on an explicit false verdict; a null (unknown) verdict leaves a visible
            // hint in place.
            if ((vpnHint || vpnVideoHint) &&
                (phase == CallPhase.ENDED || phase == CallPhase.RECONNECTING ||
                    media.vpnVerdictNow() == false)
            ) {
                vpnHint = false
                vpnVideoHint = false
                vpnDialHideJob?.cancel()
                vpnDialHideJob = null
            }
            // Обход VPN возможен — видео-подсказка больше не нужна.
            if (vpnVideoHint && vpnVideoHintCall == c.id &&
                media.vpnStatus.value.bypass == Bypass.POSSIBLE
            ) {
                // A later bypass=POSSIBLE status turns off a video hint already shown and writes a
                // "bypass_possible" off line to both logs.
                vpnVideoHint = false
                vpnDialHideJob?.cancel()
                vpnDialHideJob = null
                val why = VpnVideoRule.hintOffLine(
                    VpnProbeRule.callTag(c.id), "bypass_possible",
                )
                vpnVideoHintOffLines += CoreLog.format("VIDEO", why)
                CoreLog.i("VIDEO", why)
            }
            // Once vpnDialHintCall holds this id, later phases only do cleanup, even if the media
            // type changes.
            return
        }
        // New hints start only in OUTGOING; incoming calls and other phases never get one.
        if (phase != CallPhase.OUTGOING) return
        val video = c.mediaType == "video"
        if ((if (video) vpnVideoHintCall else vpnHintCall) == c.id) return
        // Без подтверждённого VPN подсказки нет.
        if (media.vpnVerdictNow() != true) return
        if (video && media.vpnStatus.value.bypass == Bypass.POSSIBLE) return
        val cid = c.id
        val tag = VpnProbeRule.callTag(cid)
        val line: String
        if (video) {
            // Without a known limit this returns before any state changes, so vpnDialHintCall
            // stays unset and a later phase may try again.
            val plan = vpnVideo ?: return
            vpnHint = false
            vpnHideJob?.cancel()
            vpnHideJob = null
            vpnVideoHint = true
            vpnVideoHintCall = cid
            line = VpnVideoRule.hintLine(tag, plan)
            vpnVideoHintLines += line
        } else {
            vpnVideoHint = false
            vpnVideoHideJob?.cancel()
            vpnVideoHideJob = null
            vpnHint = true
            vpnHintCall = cid
            // Showing the audio hint also cancels the separate hold job.
            vpnHoldJob?.cancel()
            vpnHoldJob = null
            val startedAt = media.vpnStatus.value.probeStartedAt
            // Секунды с начала VPN-пробы.
            val elapsed = startedAt?.let { ((clock() - it) / 1000.0).roundToLong() } ?: 0L
            // The bypass is always written as UNKNOWN here, whatever the current status says.
            line = VpnProbeRule.hintLine(tag, elapsed, Bypass.UNKNOWN)
            vpnHintLines += line
        }
        vpnDialHintCall = cid
        CoreLog.line(line)
        // Гасит подсказку по таймеру, если звонок всё ещё тот же.
        vpnDialHideJob = scope.launch {
            delay(vpnDialHintShowMs)
            // The timer drops its own reference first; it refreshes only if the same call is still
            // current and a hint is still visible.
            vpnDialHideJob = null
            if (call?.id == cid && (vpnHint || vpnVideoHint)) {
                vpnHint = false
                vpnVideoHint = false
                refresh()
            }
        }
    }

    /** Пишет в лог маршрут звука звонка (кроме INCOMING/ENDED); повтор той же
     * пары (звонок, маршрут) не пишется. */
    private fun logAudioRoute(id: String, phase: CallPhase, s: CallSnapshot) {
        if (phase == CallPhase.INCOMING || phase == CallPhase.ENDED) return
        // When the snapshot has no output kind, speakerOn chooses between "speaker" and "none".
        val kind = when (s.audioOutput?.kind) {
            null -> if (s.speakerOn) "speaker" else "none"
            AudioOutputKind.SPEAKER -> "speaker"
            AudioOutputKind.EARPIECE -> "earpiece"
            AudioOutputKind.BLUETOOTH -> "bluetooth"
            AudioOutputKind.WIRED -> "wired"
        }
        // Example: a second ("abc", "earpiece") returns here, while ("abc", "bluetooth") logs a
        // change from earpiece.
        if (routeLogged == id to kind) return
        // The previous route counts only for the same call; the first route of a new call passes
        // null.
        val previous = routeLogged?.takeIf { it.first == id }?.second
        routeLogged = id to kind
        CallAudioTrail.route(previous, kind)
        val line =
            CoreLog.format(
                "AUDIO",
                "route=$kind call=${VpnProbeRule.callTag(id)} " +
                    "media=${if (s.mediaType == MediaType.VIDEO) "video" else "audio"}",
            )
        audioRouteLines += line
        CoreLog.line(line)
    }

    private fun peerOf(c: CallInfo, me: String): PeerRef =
        peerRef(if (c.callerId == me) c.calleeId else c.callerId)

    private fun peerRef(id: String): PeerRef {
        // A missing profile name becomes an empty string; inContacts is true only if the address
        // book has a name.
        val profile = names.profileName(id)
        val contact = names.bookName(id)
        return PeerRef(
            id = id,
            name = profile ?: "",
            contactName = contact,
            color = names.peerColor(id),
            phone = names.phone(id),
            inContacts = names.bookName(id) != null,
        )
    }

    /** Выполняет block с временно выставленным источником завершения звонка. */
    private inline fun <T> bySrc(src: CallEndSource, block: () -> T): T {
        // The finally block restores the outer value even if block throws, so nested bySrc calls
        // unwind correctly.
        val prev = endSrc
        endSrc = src
        return try {
            block()
        } finally {
            endSrc = prev
        }
    }

    /** Одна строка CALLEND на звонок. */
    private fun logCallEnd(id: String, prev: String, detail: String, src: CallEndSource, code: String) {
        // Only the most recently logged id is remembered, so a repeat is suppressed only for that
        // call.
        if (callEndLogged == id) return
        callEndLogged = id
        // The module field is the last route logged for this call, or "-" if no route was logged.
        val module = routeLogged?.takeIf { it.first == id }?.second ?: "-"
        val line = CoreLog.format(
            "CALLEND",
            CallEndLog.line(
                VpnProbeRule.callTag(id),
                src,
                detail,
                prev,
                media.held,
                peerOnHold && call?.id == id,
                module,
                foreground(),
                CallAudioTrail.last(),
                code,
            ),
        )
        callEndLines += line
        CoreLog.line(line)
    }

    /**
     * Keeps at most the first 8 characters; shorter ids come back whole.
     */
    private fun short(id: String) = id.take(8)

    /**
     * Only one alias pair is held; any other call id is its own screen key.
     */
    private fun screenId(callId: String): String =
        screenAlias?.takeIf { it.first == callId }?.second ?: callId

    /**
     * This is the reverse of screenId: an unknown key is taken to be the call id itself.
     */
    private fun callIdOf(screenKey: String): String =
        screenAlias?.takeIf { it.second == screenKey }?.first ?: screenKey

    fun screenKeyOf(callId: String): String = screenId(callId)

    companion object {
        /** Время до expiresAt, но не больше 45 с; без срока или по его истечении — 45 с. */
        fun noticeTimeoutMs(expiresAt: Long?, serverNow: Long): Long {
            // Example: 30_000 ms left gives 30_000, 60_000 ms gives 45_000, and 0 or a negative
            // value gives 45_000.
            if (expiresAt == null) return 45_000L
            return (expiresAt - serverNow).takeIf { it > 0 }?.coerceAtMost(45_000L) ?: 45_000L
        }

        /** Событие call.end; при сбое добавляется reason=failed. */
        fun endEvent(callId: String, failed: Boolean): JSONObject =
            JSONObject().put("type", "call.end").put("call_id", callId).apply {
                // A normal end sends only type and call_id.
                if (failed) put("reason", "failed")
            }

        // Any other string, or null, maps to no detail.
        fun endDetailOf(d: String?): CallEndDetail? = when (d) {
            "mic_denied" -> CallEndDetail.MIC_DENIED
            "previous_call_ending" -> CallEndDetail.PREVIOUS_CALL_ENDING
            else -> null
        }
    }

    /**
     * Records a target id together with a time value.
     */
    private class LateCancel(val to: String, val at: Long)

    private class PendingCreate(
        val eventId: String,
        val to: String,
        val mt: String,
        val diag: Boolean,
        val screen: Boolean,
        val tappedAt: Long,
    ) {
        /**
         * These mutable counters and the deadline job change while the create is pending; the
         * other fields are fixed.
         */
        var sends = 0
        var hurried = false
        var deadline: Job? = null
    }

    private class PendingFinal(
        var body: JSONObject,
        val queuedAt: Long,
        var eventId: String,
        val replacedEventIds: MutableList<String> = ArrayList(),
    ) {
        /**
         * Computed from body on every read, so replacing body also changes the type; an empty
         * string comes back when "type" is missing.
         */
        val type: String
            get() = body.optString("type")
    }

    /**
     * Being a data class, two instances are equal only when the call id and both camera flags
     * match.
     */
    private data class SentCamera(val callId: String, val on: Boolean, val paused: Boolean)
}
