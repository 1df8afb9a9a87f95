/*
 * Applies and watches the steering of a call around the VPN, taking decisions from VpnSteerRule
 * and acting through Link. A call runs begin, then atCreate when the connection is made, then
 * onOutcome for each probe result, then end. Each step that sets a preference arms a delayed check
 * on the main Handler. That check asks Link.via asynchronously, and a serial counter, bumped on
 * every disarm, lets late answers from an older check be dropped. Every step is logged as a line
 * kept in lines until the next begin or end.
 */
package galledor.messenger.core

import android.os.Handler

/** Автоматическое направление звонка в обход VPN.
 *  VpnSteerRule решает, куда направить; здесь — применение через [Link],
 *  таймер проверки и откат (fallback), если трафик всё равно идёт через VPN.
 */
class VpnSteer(
    private val main: Handler,
    private val link: Link,
    internal var fallbackMs: Long = VpnSteerTuning.FALLBACK_MS,
    internal var recheckMs: Long = VpnSteerTuning.RECHECK_MS
) {
    /**
     * The physical network currently preferred; null means no preference is in effect.
     */
    var preference: PhysNet? = null
        private set
    var steer: Steer = Steer.NONE
        private set
    /**
     * Log lines of the current call; lines exposes the same list read-only, and end clears it.
     */
    private val mutableLines = mutableListOf<String>()
    val lines: List<String> get() = mutableLines
    private var call = "?"
    /**
     * Set once the check sees traffic still on tun, and kept until end, so later possible outcomes
     * are only logged as late.
     */
    private var gaveUp = false
    private var serial = 0

    /**
     * Начало звонка — обнуляем состояние
     * и запоминаем тег звонка для строк лога.
     */
    fun begin(callId: String) {
        // Calling end first cancels a timer left from a previous call and clears its lines and
        // steering.
        end()
        call = VpnProbeRule.callTag(callId)
    }

    /**
     * Момент создания соединения.
     *
     * Если последняя проба уже дала possible и новая не бежит, возвращает
     * физическую сеть (PhysNet), которую нужно предпочесть; иначе null.
     */
    fun atCreate(last: ProbeOutcome?, runningId: Int?): PhysNet? {
        // Only a finished probe counts: while a probe is still running, even a possible result
        // gives null here.
        val phys = VpnSteerRule.atCreate(last, runningId != null)
        if (phys == null) {
            if (runningId == null && last?.bypass == Bypass.POSSIBLE) {
                CoreLog.e(
                    "CALL",
                    "направление VPN: possible, но тип физической сети не определён — без направления"
                )
            }
            return null
        }
        // Nothing is applied through link here; the network is only returned to the caller.
        preference = phys
        set(Steer.PHYS)
        log(VpnSteerRule.Action.CREATE, VpnSteerRule.reason(Bypass.POSSIBLE))
        // Example: with default timings the check runs 6000 ms after creation, and a "?" answer
        // retries 1000 ms later.
        arm()
        return phys
    }

    /** Итог пробы во время звонка. */
    fun onOutcome(o: ProbeOutcome) {
        // Outcomes before the connection exists are ignored, and NOT_PROBED never changes
        // anything.
        if (!link.created() || o.bypass == Bypass.NOT_PROBED) return
        if (o.bypass == Bypass.POSSIBLE && gaveUp) {
            log(VpnSteerRule.Action.LATE, VpnSteerRule.reason(o.bypass))
            return
        }
        if (o.bypass == Bypass.POSSIBLE) {
            // Тип физической сети мог оказаться неизвестен —
            // ничего не меняем, но показываем почему.
            val phys = o.phys
            if (phys == null) {
                CoreLog.e(
                    "CALL",
                    "направление VPN: possible, но тип физической сети не определён — без обновления"
                )
                return
            }
            // Предпочтение уже стоит — повторная смена не нужна.
            if (phys == preference) {
                CoreLog.i(
                    "CALL",
                    "направление VPN: проба possible, предпочтение ${phys.name} уже стоит — без изменений"
                )
                return
            }
            // Обход — на лету с рестартом. Вывеску НЕ переводим в PHYS,
            // пока link не ответил true.
            if (!link.apply(phys, true)) {
                // On failure the reported steer is NONE if no preference was set yet; otherwise it
                // is the current one, because the earlier preference is still in place.
                val applied = if (preference == null) Steer.NONE else steer
                CoreLog.e("CALL", "направление VPN: setConfiguration не принял предпочтение сети — steer=${applied.code}")
                return
            }
            preference = phys
            set(Steer.PHYS)
            log(VpnSteerRule.Action.UPDATE, VpnSteerRule.reason(o.bypass))
            arm() // таймер проверки перезапускается вместе с обходом
            return
        }
        // Не possible, а направление стоит → снимаем его.
        if (preference != null) {
            // Any non-possible outcome removes the preference, even after giving up, and this
            // removal is applied without a restart.
            if (!link.apply(null, false)) {
                CoreLog.e("CALL", "направление VPN: setConfiguration не снял предпочтение сети — оно осталось")
                return // показываем то, что реально стоит
            }
            preference = null
            disarm()
            if (steer == Steer.PHYS) set(Steer.NONE) // fallback уже показан — не стираем
            log(VpnSteerRule.Action.UPDATE, VpnSteerRule.reason(o.bypass))
        }
    }

    fun end() {
        // Disarming bumps serial, so an answer still in flight from via is discarded.
        disarm()
        preference = null
        gaveUp = false
        mutableLines.clear()
        call = "?"
        if (steer != Steer.NONE) set(Steer.NONE)
    }

    private fun arm(ms: Long = fallbackMs) {
        disarm()
        main.postDelayed(fallbackCheck, ms)
    }

    private fun disarm() {
        serial++ // сдвиг серийника: ответы прежних опросов устаревают
        main.removeCallbacks(fallbackCheck)
    }

    /**
     * One shared Runnable instance, so removeCallbacks in disarm cancels exactly the check that
     * was posted.
     */
    private val fallbackCheck = Runnable { check() }

    private fun check() {
        if (preference == null || gaveUp) return
        // Captures serial so the answer can be matched to this check; any arm, disarm or end in
        // between makes it stale.
        val token = serial
        link.via { via -> // опрос async, ответ приходит позже
            if (token != serial || preference == null || gaveUp) return@via // устарел
            // Answers other than "?" and "tun" leave the steering in place and post no further
            // check.
            when (via) {
                "?" -> arm(recheckMs) // не ответили — не фиксируем, перепроверим
                "tun" -> { // всё ещё через VPN → сдаёмся
                    gaveUp = true
                    set(Steer.FALLBACK)
                    log(VpnSteerRule.Action.FALLBACK, VpnSteerRule.NO_CONNECT)
                }
            }
        }
    }

    /**
     * Every steer change goes through here so Link can redraw its indicator.
     */
    private fun set(s: Steer) {
        steer = s
        link.steerChanged(s)
    }

    private fun log(a: VpnSteerRule.Action, reason: String) {
        val line = VpnSteerRule.line(call, a, reason)
        mutableLines.add(line)
        CoreLog.line(line)
    }

    /** Всё, что нужно для применения направления. */
    interface Link {
        /** Создано ли соединение. */
        fun created(): Boolean

        /** Применить предпочтение сети. false = setConfiguration не принял. */
        fun apply(pref: PhysNet?, restart: Boolean): Boolean

        /** async, "?" = не ответили. */
        fun via(cb: (String) -> Unit)

        /** Вывеску перерисовать. */
        fun steerChanged(s: Steer)
    }
}
