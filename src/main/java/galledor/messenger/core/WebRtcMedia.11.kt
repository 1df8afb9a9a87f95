/*
 * Keeps one WebRTC call's media connection alive. A loss stamps lostAt, switches the state to
 * RECONNECTING and arms timers on the main looper: ICE restarts, which only the caller sends, and
 * a give-up limit. A later connect clears lostAt, cancels both timers and starts per-second stats.
 * Network changes and silent incoming audio go through NetChangeRule and AudioRepair, and may
 * schedule a single merged "soft" ICE restart. That restart is tracked by softPending and
 * softSerial.
 */
package galledor.messenger.core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.PeerConnection

/**
 * thermalSource and statsCallId feed only the stats log, which is created on the first connect.
 */
class WebRtcMedia(
    private var thermalSource: ThermalSource,
    private var statsCallId: String?,
) : CallMedia {

    /**
     * Stays null until the first connect; statsRunnable stops reposting itself once it reads null.
     */
    private var callStats: CallStatsLog? = null
    /**
     * networkChanged and audioRepair treat this like an ongoing recovery; only connected() clears
     * it.
     */
    private var diagSwitchPending = false
    private var isCaller = false
    private var lastNetRestartMs: Long? = null
    /**
     * Passed to NetChangeRule.delayMs when spacing soft restarts; softReset clears it.
     */
    private var lastSoftRestartMs: Long? = null
    // момент потери связи; 0 — связь есть
    private var lostAt = 0L
    private var ownConnected = false
    private var ownRelayNode: String? = null
    private var ownSerial = 0
    private var ownStartMs = 0L
    private var pc: PeerConnection? = null
    private var routeConnectedMs: Long? = null
    /**
     * Set after one restart on the current route step; the next restart tick advances the step
     * instead. Cleared on every connect.
     */
    private var routeRestartTried = false
    private var routeStartMs = 0L
    private var routeStep: RouteStep? = null
    private var setConfigurationCalls = 0
    // причина назначенного, но ещё не выполненного ICE restart
    private var softPending: String? = null
    private var softSerial = 0
    // был ли в этом звонке хоть один установленный разговор
    private var talkedThisCall = false
    private var thermUnlisten: (() -> Unit)? = null
    /**
     * CONNECTING until the first connect, RECONNECTING during a loss, ACTIVE once connected.
     */
    private val _state = MutableStateFlow(MediaState.CONNECTING)
    override val state: StateFlow<MediaState> = _state.asStateFlow()
    private val main = Handler(Looper.getMainLooper())
    private var maxStage = 0
    private var generation = 0
    private val ownTrace = OwnPathTrace()
    /**
     * These are fields so removeCallbacks can cancel exactly these instances. Lambdas posted
     * elsewhere cannot be cancelled and recheck state when they run.
     */
    private val restartRunnable = Runnable { iceRestart() }
    private val giveUpRunnable = Runnable { giveUp() }
    private var audioRepairState = AudioRepair.State()
    private val fixLines = mutableListOf<String>()
    /**
     * Samples once, then reposts itself 1000 ms later; it returns without reposting when callStats
     * is null.
     */
    private val statsRunnable = object : Runnable {
        override fun run() {
            val s = callStats ?: return
            val line = s.sample(SystemClock.elapsedRealtime(), thermalSource.level())
            if (line != null) statsLine(line)
            main.postDelayed(this, 1000L)
        }
    }

    private fun applyConfig(p: PeerConnection): Boolean {
        setConfigurationCalls++
        return p.setConfiguration(makeConfig())
    }

    /**
     * Only the first call of a loss stamps lostAt and arms the give-up timer; a null limit arms
     * none. Repeated calls just redo the restart scheduling below.
     */
    private fun connectionLost() {
        if (pc == null) return
        if (lostAt == 0L) {
            lostAt = SystemClock.elapsedRealtime()
            _state.value = MediaState.RECONNECTING
            ownLost()
            val limit = MediaLimits.lossGiveUpMs(talkedThisCall, giveUpAllowed)
            if (limit != null) {
                CoreLog.i("CALL", "медиа: связь потеряна — восстанавливаю (предел ${limit / 1000L} с)")
                main.postDelayed(giveUpRunnable, limit)
            } else if (!talkedThisCall) {
                CoreLog.i("CALL", "медиа: соединения ещё нет — восстанавливаю (предел соединения 30 с от ответа)")
            } else {
                CoreLog.i("CALL", "медиа: связь потеряна — восстанавливаю; звонок на удержании — предел 20 с не запущен")
            }
        }
        if (isCaller) {
            // Removing before posting collapses a burst of losses into one restart 500 ms after
            // the last of them.
            main.removeCallbacks(restartRunnable)
            main.postDelayed(restartRunnable, 500L)
            return
        }
        // вызываемый ICE restart не шлёт — только расширяет ступень и ждёт звонящего
        expandStage()
        // Second widening after 4 s, only if the loss still lasts.
        main.postDelayed({
            if (lostAt != 0L) expandStage()
        }, 4000L)
    }

    /**
     * Reposts itself every 4000 ms while lost, so a loss at 0 s restarts at 0.5 s, 4.5 s, 8.5 s,
     * and so on. connected() cancels it. The route-advance branch returns without reposting.
     */
    private fun iceRestart() {
        if (lostAt != 0L && pc != null) {
            // повторный рестарт на том же шаге пути не помог — переходим на следующий шаг
            if (routeRestartTried && routeCanAdvance()) {
                routeAdvance(RouteReason.LOST)
                return
            }
            if (routeStep != null) routeRestartTried = true
            generation++
            expandStage()
            CoreLog.i("CALL", "медиа: ICE restart, поколение $generation, ступень ≤ $maxStage")
            makeOffer(true)
            main.postDelayed(restartRunnable, 4000L)
        }
    }

    /**
     * During a loss, it restarts the give-up timer from its full limit; a null limit leaves the
     * timer cancelled.
     */
    private fun holdChanged() {
        if (pc != null && lostAt != 0L) {
            main.removeCallbacks(giveUpRunnable)
            val limit = MediaLimits.lossGiveUpMs(talkedThisCall, giveUpAllowed)
            if (limit != null) {
                main.postDelayed(giveUpRunnable, limit)
                CoreLog.i("CALL", "медиа: удержание снято, связь ещё не восстановлена — предел 20 с заново")
                return
            }
            if (talkedThisCall) {
                CoreLog.i("CALL", "медиа: звонок на удержании — предел 20 с остановлен")
            }
        }
    }

    private fun giveUp() {
        // Rechecks the limit because it can become null (hold) after the timer was posted.
        if (lostAt != 0L && MediaLimits.lossGiveUpMs(talkedThisCall, giveUpAllowed) != null) {
            CoreLog.e("CALL", "медиа: не восстановилось за 20 с — завершаю (failed)")
            stop("recovery_gave_up")
            onGiveUp(true)
        }
    }

    /**
     * Safe to repeat: ownConnected, routeConnectedMs and callStats guard their one-time work, and
     * the "talking" log fires only on a transition to ACTIVE.
     */
    private fun connected() {
        if (pc == null) return
        if (lostAt != 0L) {
            CoreLog.i("CALL", "медиа: восстановлено за %.1f с".format((SystemClock.elapsedRealtime() - lostAt) / 1000.0))
            callStats?.noteRecovery()
            lostAt = 0L
            main.removeCallbacks(giveUpRunnable)
            main.removeCallbacks(restartRunnable)
        }
        talkedThisCall = true
        if (ownRelayNode != null) {
            if (!ownConnected) {
                ownConnected = true
                val ms = SystemClock.elapsedRealtime() - ownStartMs
                routeLog("own ok node=$ownRelayNode ms=$ms")
                ownTrace.ok(ms)
            }
            // Counted on every connect while an own relay node is set, including reconnects.
            ownSerial++
        }
        if (diagSwitchPending) {
            diagSwitchPending = false
            CoreLog.i("CALL", "диагностика: новое соединение соединено, поколение $generation")
        }
        routeRestartTried = false
        if (routeStep != null && routeConnectedMs == null) {
            // Time from the route step's start to its first connect; later reconnects keep the
            // first value.
            routeConnectedMs = SystemClock.elapsedRealtime() - routeStartMs
        }
        if (_state.value != MediaState.ACTIVE) {
            CoreLog.i("CALL", "медиа: разговор")
            logRoute()
        }
        if (callStats == null) {
            val log = CallStatsLog(statsCallId, SystemClock.elapsedRealtime(), thermalSource.level())
            callStats = log
            main.post(statsRunnable)
            // Drops any earlier listener before registering a new one; the identity check below
            // also ignores events meant for an older log.
            thermUnlisten?.invoke()
            thermUnlisten = thermalSource.listen { lv ->
                // события от прежней статистики звонка не пишем
                if (callStats === log) {
                    val line = log.thermChange(lv, SystemClock.elapsedRealtime())
                    if (line != null) statsLine(line)
                }
            }
        }
        _state.value = MediaState.ACTIVE
    }

    private fun softReset() {
        // After the bump, the serial carried by an already-posted fireSoft no longer equals
        // softSerial.
        softSerial++
        softPending = null
        lastSoftRestartMs = null
        lastNetRestartMs = null
        audioRepairState = AudioRepair.State()
    }

    /**
     * Every message is also kept in fixLines, with errors marked there and logged at error level.
     */
    private fun fixLog(area: String, msg: String, error: Boolean = false) {
        fixLines.add(CoreLog.format(area, if (error) "ОШИБКА $msg" else msg))
        if (error) {
            CoreLog.e(area, msg)
            return
        }
        CoreLog.i(area, msg)
    }

    fun networkChanged(prev: String, now: String) {
        if (pc == null) return
        // VPN path and limits are refreshed on every change, whatever the restart decision.
        resetVpnPath()
        publishVpnLimit()
        vpnVideoRecheck()
        val head = "смена сети $prev → $now:"
        // The third argument is true while recovering or while a diagnostic switch is pending.
        // Only RESTART schedules anything, with a 1000 ms base delay.
        when (NetChangeRule.decide(isCaller, talkedThisCall, lostAt != 0L || diagSwitchPending, softPending != null)) {
            NetChange.NOT_TALKING ->
                fixLog("NETFIX", "$head разговора ещё нет — действуют предел соединения и шаги пути, ICE restart не нужен")
            NetChange.RECOVERING ->
                fixLog("NETFIX", "$head восстановление уже идёт — второй ICE restart не запускаю")
            NetChange.WAIT_FOR_CALLER ->
                fixLog("NETFIX", "$head я вызываемый — жду ICE restart звонящего (сам его не шлю)")
            NetChange.SCHEDULED ->
                fixLog("NETFIX", "$head ICE restart уже назначен — объединяю с ним")
            NetChange.RESTART ->
                scheduleSoft("NETFIX", head, "смена сети", 1000L)
        }
    }

    override fun audioRepair(noIncoming: Boolean, recvGrew: Boolean, paused: Boolean) {
        if (pc == null) return
        // Outside ACTIVE, the step is told the call is paused, so repair counts only during real
        // talk.
        val (next, action) = AudioRepair.step(
            audioRepairState, noIncoming, SystemClock.elapsedRealtime(),
            paused || _state.value != MediaState.ACTIVE, recvGrew,
        )
        audioRepairState = next
        when (action) {
            AudioRepair.Action.NONE -> {}
            AudioRepair.Action.ICE_RESTART -> {
                val head = "нет входящих байт звука, попытка ${next.attempts} из 2:"
                if (!isCaller) {
                    fixLog("AUDIOFIX", "$head я вызываемый — ICE restart шлёт только звонящий (signaling v0.3), у меня остаётся плашка «звук не идёт»")
                    return
                }
                // The caller restarts only when no recovery is running and no soft restart is
                // pending; a pending one absorbs this request.
                if (lostAt == 0L && !diagSwitchPending) {
                    if (softPending != null) {
                        fixLog("AUDIOFIX", "$head ICE restart уже назначен — объединяю с ним")
                        return
                    }
                    scheduleSoft("AUDIOFIX", head, "нет входящих байт", 0L)
                    return
                }
                fixLog("AUDIOFIX", "$head восстановление связи уже идёт — второй ICE restart не запускаю")
            }
            AudioRepair.Action.GIVE_UP -> {
                fixLog("AUDIOFIX", "входящий звук не вернулся после 2 попыток — больше не пытаюсь, на экране «звук не идёт», звонок продолжается", true)
                return
            }
        }
    }

    /**
     * NetChangeRule.delayMs turns the base delay and the last soft restart time into the actual
     * wait. The posted lambda cannot be removed, so its captured serial is what marks it current.
     */
    private fun scheduleSoft(area: String, head: String, why: String, afterMs: Long) {
        val delay = NetChangeRule.delayMs(afterMs, lastSoftRestartMs, SystemClock.elapsedRealtime())
        fixLog(area, "$head ICE restart звонящим через $delay мс")
        softPending = why
        // серийник отличает последний назначенный рестарт от устаревших
        val my = ++softSerial
        main.postDelayed({ fireSoft(why, my, 0L) }, delay)
    }
}
