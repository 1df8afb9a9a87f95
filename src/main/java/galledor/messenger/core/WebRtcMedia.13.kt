/*
 * Runs a call's WebRTC media connection and moves it through route steps when a step fails to
 * connect, either by restarting ICE on the same peer connection or by replacing the connection.
 * Each step start bumps routeSerial and posts delayed checks on the main-thread handler. A check
 * acts only while its serial is still current, so timers left over from earlier steps do nothing.
 * replaceConnection builds a new PeerConnection, closes the old one, keeps it in retired and
 * raises generation, which the remote ICE queue is told about. When a switch fails, the step and
 * stage ceiling are rolled back, the route is abandoned and connectionLost is called; the
 * diagnostic switch reuses the same replacement with video allowed.
 */
package galledor.messenger.core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

class WebRtcMedia : CallMedia {

    /**
     * Starts as CONNECTING; a timed-out non-relay-only step calls connectionLost only while the
     * state is still CONNECTING.
     */
    private val _state = MutableStateFlow(MediaState.CONNECTING)
    private val _video = MutableStateFlow(VideoInfo())

    /** id observer'а текущего PeerConnection. */
    private var pcId = 0

    private var pc: PeerConnection? = null
    private var track: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var remoteVideo: VideoTrack? = null
    private var isCaller = false
    private lateinit var servers: List<JSONObject>
    private val main = Handler(Looper.getMainLooper())

    // Поколение соединения: растёт на каждом новом соединении и на ICE restart
    // шага; очередь [pending] узнаёт о новом соединении вместе с его поколением.
    private var generation = 0
    private val pending = RemoteIceQueue<IceCandidate>()

    /**
     * Removed from the main queue before every replacement and restart-based advance, so a queued
     * restart cannot fire against a replaced pc or repeat the offer just made.
     */
    private val restartRunnable = Runnable { makeOffer(iceRestart = true) }
    private val pairClock = PairConnClock()
    private val ownTrace = OwnPathTrace()

    /** Закрытые прежние соединения. */
    private val retired = mutableListOf<PeerConnection>()
    /**
     * Cleared, with holdLocalIce set to true, each time replaceConnection installs a new
     * connection.
     */
    private val heldIce = mutableListOf<Pair<IceCandidate, Int>>()
    private var holdLocalIce = false
    private var iceConnectedNow = false
    /**
     * Incremented only in replaceConnection, while restartAdvancesForTests is incremented only in
     * routeAdvanceByRestart.
     */
    private var newConnectionsForTests = 0
    private var restartAdvancesForTests = 0

    private var diagPath: DiagPath? = null
    private var diagSwitchPending = false

    /**
     * Проход по путям звонка. [routeStep] — текущий шаг, [maxStage] — потолок
     * этапа, [ownRelayNode] — наш relay-узел, [routeRelayNode] — relay-узел,
     * по которому считаются серверы шага.
     */
    private var routeStep: RouteStep? = null
    private var maxStage = 0
    private var ownRelayNode: String? = null
    private var routeRelayNode: String? = null
    /**
     * Identifies the current step's timers; routeValid compares a timer's captured value against
     * it.
     */
    private var routeSerial = 0
    private var routeStartMs = 0L
    /**
     * null means the current step has not connected yet; both delayed checks in routeStepTimers
     * read it.
     */
    private var routeConnectedMs: Long? = null
    private var routeRelaySeen = false
    private var routeOkPending = false
    private var routeRestartTried = false
    /** Узел и пара, которые путь нёс на текущем шаге. */
    private var routeNodeNow: String? = null
    private var routePairNow: String? = null
    /** Шаг идёт ICE restart'ом на тот же pc, а не новым соединением. */
    private var routeViaRestart = false
    private val routeLines = mutableListOf<String>()

    private fun routeLog(line: String, error: Boolean = false) {
        routeLines.add(if (error) "ОШИБКА $line" else line)
        if (error) CoreLog.e("ROUTE", line) else CoreLog.i("ROUTE", line)
    }

    /** Старт шага: пишет узлы шага в лог и заводит его таймеры.
     *  viaRestart — шаг идёт рестартом на тот же pc. */
    private fun routeStepStarted(reason: RouteReason, viaRestart: Boolean = false) {
        val step = routeStep ?: return
        val nodes = RoutePlan.nodes(RoutePlan.stepServers(step, servers, routeRelayNode))
        // An empty node list is logged as "-" so the line always has a value.
        routeLog("step=${step.code} reason=${reason.code} nodes=${nodes.ifEmpty { listOf("-") }.joinToString(",")}")
        routeStepTimers(viaRestart)
    }

    private fun routeStepTimers(viaRestart: Boolean) {
        val step = routeStep ?: return
        // Captured by both delayed lambdas; any later step start increments it and so disarms
        // them.
        val serial = ++routeSerial
        routeStartMs = SystemClock.elapsedRealtime()
        routeRelaySeen = false
        routeConnectedMs = null
        routeOkPending = true
        routeRestartTried = false
        routeNodeNow = null
        routePairNow = null
        routeViaRestart = viaRestart
        // Only relay-only steps get the 3-second check, for example no relay seen and no
        // connection at 3 000 ms triggers NO_RELAY before the step's full limit.
        if (RoutePlan.relayOnly(step)) {
            // На шаге только через relay: нет relay за 3 с и нет связи — шаг не достучался.
            main.postDelayed({
                if (routeValid(serial) && !routeRelaySeen && routeConnectedMs == null) {
                    // A step entered by ICE restart falls back to a new connection on the same
                    // step, while other steps move on to the next step.
                    if (routeViaRestart) routeRestartFailed(RouteReason.NO_RELAY) else routeAdvance(RouteReason.NO_RELAY)
                }
            }, 3_000)
        }
        // The second check fires after RoutePlan.connectLimitMs(step) and is skipped once the step
        // has connected.
        main.postDelayed({
            if (!routeValid(serial) || routeConnectedMs != null) return@postDelayed
            if (routeViaRestart) routeRestartFailed(RouteReason.TIMEOUT) else {
                if (RoutePlan.relayOnly(step)) routeAdvance(RouteReason.TIMEOUT)
                else if (_state.value == MediaState.CONNECTING) {
                    CoreLog.i("CALL", "медиа: нет соединения за 6 с на шаге В — расширяю узлы")
                    connectionLost()
                }
            }
        }, RoutePlan.connectLimitMs(step))
    }

    /**
     * Also false once pc or routeStep is cleared, so timers stop acting after the route is
     * stopped.
     */
    private fun routeValid(serial: Int) = routeSerial == serial && pc != null && routeStep != null

    /**
     * false when there is no active step or RoutePlan gives no next step.
     */
    private fun routeCanAdvance(): Boolean = RoutePlan.next(routeStep ?: return false, servers, routeRelayNode) != null

    /**
     * Переход на следующий шаг: ICE restart'ом, если так решил
     * RoutePlan.advanceByRestart, иначе новым соединением. Не вышло — шаг
     * возвращается, путь бросается и связь считается потерянной.
     */
    private fun routeAdvance(reason: RouteReason) {
        val cur = routeStep ?: return
        val next = RoutePlan.next(cur, servers, routeRelayNode) ?: return
        // The restart path leaves routeStep to routeAdvanceByRestart, so it returns before the
        // assignment below.
        if (RoutePlan.advanceByRestart(_video.value.isVideo, routeRelayNode)) {
            routeAdvanceByRestart(cur, next, reason)
            return
        }
        routeStep = next
        val prevStage = maxStage
        // Moving to step C lifts the ceiling to 4; prevStage is kept so a failed replacement can
        // put it back.
        if (next == RouteStep.C) maxStage = 4
        if (!replaceConnection("шаг ${next.code} пути звонка")) {
            // Step and ceiling are restored before the route is abandoned, so the logged state
            // matches the connection still in use.
            maxStage = prevStage; routeStep = cur
            routeLog("step=${next.code} reason=${reason.code} шаг не сменён — правило снято, прежнее восстановление", error = true)
            routeAbandon("advance_failed"); connectionLost(); return
        }
        CoreLog.i("CALL", "путь звонка: шаг ${cur.code} → ${next.code} (${reason.code}), новое соединение, поколение $generation")
        routeStepStarted(reason)
    }

    /**
     * Переход на следующий шаг ICE restart'ом на том же pc. Если настройка не
     * применилась — новое соединение на тот же шаг.
     */
    private fun routeAdvanceByRestart(cur: RouteStep, next: RouteStep, reason: RouteReason) {
        val p = pc ?: return
        routeStep = next
        val prevStage = maxStage
        if (next == RouteStep.C) maxStage = 4
        // When the configuration is not applied, routeStep is already next, so the new connection
        // below is built for the next step. On failure, cur and prevStage are restored.
        if (!applyConfig(p)) {
            routeLog("step=${next.code} reason=${reason.code} ICE restart не применён (setConfiguration) — новое соединение", error = true)
            if (routeNewConnection(cur, prevStage, reason)) {
                CoreLog.i("CALL", "путь звонка: шаг ${cur.code} → ${next.code} (${reason.code}), видео: новое соединение (пауза видео), поколение $generation")
                routeStepStarted(reason)
            }
            return
        }
        main.removeCallbacks(restartRunnable)
        // Generation rises while the same pc stays, so the pending queue is not told of a new
        // connection here.
        generation++
        restartAdvancesForTests++
        makeOffer(iceRestart = true)
        CoreLog.i("CALL", "путь звонка: шаг ${cur.code} → ${next.code} (${reason.code}), видео: ICE restart на том же соединении, поколение $generation")
        // viaRestart true makes this step's timeouts go to routeRestartFailed instead of
        // advancing.
        routeStepStarted(reason, true)
    }

    /**
     * ICE restart шага [routeStep] не поднял связь за срок шага: тот же шаг
     * новым соединением.
     */
    private fun routeRestartFailed(reason: RouteReason) {
        val step = routeStep ?: return
        // Passing maxStage as the previous ceiling leaves it unchanged if the replacement fails.
        if (!routeNewConnection(step, maxStage, reason)) return
        CoreLog.i("CALL", "путь звонка: шаг ${step.code} — ICE restart не восстановил связь за срок шага (${reason.code}), новое соединение (пауза видео), поколение $generation")
        // Timers restart with viaRestart false, so a later timeout advances instead of retrying
        // the restart. No new step line is logged.
        routeStepTimers(viaRestart = false)
    }

    /**
     * Новое соединение на текущий шаг [routeStep]. false — не вышло: потолок
     * и шаг возвращаются к [prevStage] и [prev], путь бросается, связь
     * считается потерянной.
     */
    private fun routeNewConnection(prev: RouteStep, prevStage: Int, reason: RouteReason): Boolean {
        val step = routeStep ?: return false
        if (replaceConnection("шаг ${step.code} пути звонка")) return true
        maxStage = prevStage
        routeLog("step=${step.code} reason=${reason.code} шаг не сменён — правило снято, прежнее восстановление", error = true)
        routeStep = prev
        routeAbandon("advance_failed"); connectionLost(); return false
    }

    /**
     * Полное новое соединение вместо текущего (только у звонящего). Без
     * [allowVideo] решает RoutePlan.newConnectionAllowed. Прежний pc
     * закрывается и копится в [retired].
     */
    private fun replaceConnection(what: String, allowVideo: Boolean = false): Boolean {
        val p = pc
        val t = track
        // Needs an existing pc and audio track and the caller role. Without allowVideo, RoutePlan
        // must also permit the replacement.
        if (p != null && t != null && isCaller &&
            (allowVideo || RoutePlan.newConnectionAllowed(_video.value.isVideo, routeRelayNode))
        ) {
            main.removeCallbacks(restartRunnable)
            val observer = PcObserver()
            val connection = factory.createPeerConnection(makeConfig(), observer)
            // On failure nothing has changed yet: the old pc, tracks and pcId stay as they were.
            if (connection == null) {
                CoreLog.e("CALL", "медиа: новое соединение не создано ($what)")
                return false
            }
            // Local audio, and video if present, go on the new connection before the old one is
            // closed.
            connection.addTrack(t, listOf("stream0"))
            videoTrack?.let { connection.addTrack(it, listOf("stream0")) }
            // The remote video sink is detached because the remote track belonged to the old
            // connection.
            unwatchRemote(false)
            remoteVideo?.removeSink(remoteRenderer)
            remoteVideo = null
            pcId = observer.id
            newConnectionsForTests++
            p.close()
            retired.add(p)
            pc = connection
            iceConnectedNow = false
            pairClock.reset()
            // Local ICE is held and the hold list emptied for the new connection.
            holdLocalIce = true
            heldIce.clear()
            resetVpnPath()
            publishVpnLimit()
            prioritizeAudio()
            // The queue learns the incremented generation before makeOffer starts gathering for
            // the new connection.
            pending.newConnection(++generation)
            makeOffer()
            return true
        }
        // One message covers every failed precondition, including a refused video call.
        CoreLog.e("CALL", "медиа: новое соединение не создано ($what) — нет соединения, не звонящий или видео")
        return false
    }

    /** Смена пути для диагностики новым соединением. Возвращает поколение
     *  нового соединения или null, если смена не вышла. */
    fun diagSwitch(path: DiagPath): Int? {
        // The same preconditions as replaceConnection, apart from the video check, which is
        // bypassed below.
        if (pc != null && isCaller && track != null) {
            val prevPath = diagPath
            diagPath = path
            // The route and the own-relay path are stopped before switching, so their timers do
            // not act on the diagnostic connection.
            diagRestartRecoveryClock()
            routeStopped()
            if (ownRelayNode != null) {
                routeLog("own_relay_off reason=diag")
                ownTrace.offMidway("diag")
                ownStopped()
            }
            // allowVideo is true, so a diagnostic switch works in video calls as well; on failure
            // the earlier diag path comes back.
            if (!replaceConnection("смена пути для диагностики", true)) {
                diagPath = prevPath
                return null
            }
            // Set only after a successful replacement; diagAbortSwitch reads it to describe the
            // connection in its log.
            diagSwitchPending = true
            CoreLog.i("CALL", "диагностика: смена пути новым соединением, поколение $generation, путь ${diagPathName(path)}")
            return generation
        }
        CoreLog.e("CALL", "диагностика: смена пути — нет соединения или это не звонящий")
        return null
    }

    /** Отмена диагностической смены пути: снимает путь сценария и применяет
     *  обычную настройку. */
    fun diagAbortSwitch() {
        val p = pc ?: return
        val wasPending = diagSwitchPending
        // Does nothing when no switch is pending and no diagnostic path is set.
        if (!wasPending && diagPath == null) return
        diagSwitchPending = false
        diagRestartRecoveryClock()
        val path = diagPath
        // A pending switch whose path was already cleared only clears the flag and logs.
        if (path == null) {
            CoreLog.i("CALL", "диагностика: смена пути не удалась — путь сценария уже снят")
            return
        }
        diagPath = null
        // The path is cleared before applyConfig, so a failed configuration still leaves no
        // diagnostic path set.
        if (applyConfig(p)) {
            CoreLog.i(
                "CALL",
                "диагностика: смена пути (${diagPathName(path)}) не удалась — путь сценария снят, обычная настройка применена (вступит при ICE restart); соединение " +
                    (if (!wasPending) "соединено" else "не соединено")
            )
            return
        }
        CoreLog.e("CALL", "диагностика: обычная настройка не применена (setConfiguration) после неудачной смены пути (${diagPathName(path)})")
    }
}
