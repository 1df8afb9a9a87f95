/*
 * Drives one diagnostic outgoing call from dialing to a final outcome. First, run polls the
 * environment every 500 ms until the call is answered, cancelled, refused or 70 s pass. Next, it
 * builds phase plans from the ICE server nodes and waits up to 10 s for media. Then it runs each
 * phase in order: switch the path, measure over a window, append a record and log it. Every
 * outcome ends in finishEarly (before answer) or finish (after answer); both close the environment
 * and publish a FINISHED state. The records list is the shared state that run and finish fill.
 */
package galledor.messenger.core

import galledor.messenger.ui.DiagCallEnd
import galledor.messenger.ui.DiagCallPhaseFail
import galledor.messenger.ui.DiagCallPhaseKind
import galledor.messenger.ui.DiagCallState
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/** Сценарий диагностического звонка: маршрут по фазам, исходы и журнал —
 *  через [DiagCallEnvironment]. */
class DiagCallScenario(
    private val env: DiagCallEnvironment,
    private val video: Boolean = false,
    private val publish: (DiagCallState) -> Unit,
) {
    /** Запрос отмены; проверяется между шагами сценария. */
    @Volatile var cancelRequested: Boolean = false
        /**
         * The setter is private, so only cancel() sets the flag, and nothing in this class ever
         * clears it.
         */
        private set

    /** Все записи фаз по ходу звонка. */
    val records = ArrayList<DiagPhaseRecord>()

    /**
     * Only raises the flag; the scenario reacts at its next poll, up to one sleep of 500 ms later.
     */
    fun cancel() { cancelRequested = true }

    /** Причина прервать сценарий: отмена или завершение звонка; иначе null. */
    private fun interruption(): DiagCallEnd? = when {
        // Cancellation is checked before callEnded, so when both hold the result is CANCELLED.
        cancelRequested -> DiagCallEnd.CANCELLED
        env.callEnded != null -> DiagCallEnd.INTERRUPTED
        else -> null
    }

    /** Слепок состояния для публикации прогресса. */
    private fun port(phase: DiagCallState.Phase, total: Int = 0,
                     cur: DiagPhasePlan? = null) = DiagCallState(
        phase = phase,
        current = cur?.index ?: 0,
        total = total,
        currentKind = cur?.kind,
        currentNode = cur?.want,
        results = records.map { it.port() },
        video = video,
    )

    /** Весь маршрут от исходящего звонка до исхода. */
    suspend fun run(): DiagCallEnd {
        env.placeCall(video)
        publish(port(DiagCallState.Phase.CALLING))
        val ringStart = env.nowMs
        while (true) {
            // Acceptance is checked first, so a call answered in the same poll as a cancel
            // proceeds as answered.
            if (env.callAccepted) break
            if (cancelRequested) {
                // Отмена до ответа: кладём трубку и выходим.
                env.hangUp()
                return finishEarly(DiagCallEnd.CANCELLED)
            }
            // A create failure wins over a call end seen in the same poll; neither path hangs up
            // here.
            env.createFailure?.let { return finishEarly(endOfCreateFailure(it)) }
            env.callEnded?.let { return finishEarly(endBeforeAnswer(it)) }
            // Example: with ringStart at 0 and polls every 500 ms, the check first holds at nowMs
            // 70000.
            if (env.nowMs - ringStart >= DiagCallTuning.RING_MAX_S * 1000L) {
                // Без ответа 70 с: кладём трубку.
                env.hangUp()
                return finishEarly(DiagCallEnd.NOT_ANSWERED)
            }
            env.sleep(DiagCallTuning.POLL_MS)
        }

        // Ответ принят: от этой точки считается длительность звонка.
        val startMs = env.nowMs
        // Returns the usable nodes and the count of entries that had no known node; a count of
        // zero logs nothing.
        val (nodes, bad) = DiagCallPlan.nodes(env.iceServers)
        if (bad > 0) {
            env.note("диагностический звонок: в списке узлов записей без извест" +
                "ного узла — $bad, они пропущены")
        }
        val plans = DiagCallPlan.phases(nodes, video = video)
        val tag = env.callTag
        env.log(DiagCallLog.start(tag, "caller", plans.size, env.vpn, env.net,
                env.appVersion, video = video))
        if (nodes.none { it.name == DiagCallTuning.RU_NODE }) {
            // Узла RU в списке нет — отмечаем в журнале.
            env.log(DiagCallLog.ruNotIssued())
        }
        publish(port(DiagCallState.Phase.CONNECTING, total = plans.size))
        // Ждём установления медиасоединения, не дольше 10 с.
        val connectStart = env.nowMs
        while (!env.mediaConnected) {
            // An interruption here reaches finish with no records, so every plan is written as
            // cancelled.
            interruption()?.let { return finish(it, plans, startMs) }
            if (env.nowMs - connectStart >= DiagCallTuning.CONNECT_MAX_S * 1000L) {
                // hangUp() идёт внутри finish().
                return finish(DiagCallEnd.CONNECT_TIMEOUT, plans, startMs)
            }
            env.sleep(DiagCallTuning.POLL_MS)
        }
        // После двух таймаутов смены узла подряд остальные узловые фазы пропускаются.
        var nodeBroken = false
        // Counts only TIMEOUT results of NODE phases. Any other NODE result resets it, while
        // non-NODE phases leave it unchanged. Example: NODE timeout, DIRECT ok, NODE timeout gives
        // 2.
        var consecutiveFails = 0
        for (plan in plans) {
            // Узловые фазы после срыва цепи пишутся как отменённые.
            if (nodeBroken && plan.kind == DiagCallPhaseKind.NODE) {
                // Skipped phases publish no RUNNING state and go through neither runPhase nor its
                // timing.
                records.add(DiagPhaseRecord(plan, video).apply {
                    fail = DiagCallPhaseFail.CANCELLED
                })
                val cancelled = records.last()
                env.log(DiagCallLog.phase(tag, cancelled))
                continue
            }
            publish(port(DiagCallState.Phase.RUNNING, total = plans.size, cur = plan))
            val (rec, end) = runPhase(plan)
            records.add(rec)
            env.log(DiagCallLog.phase(tag, rec))
            // Only interrupted() yields a non-null end, so a failed phase never stops the loop.
            if (end != null) return finish(end, plans, startMs)
            if (plan.kind == DiagCallPhaseKind.NODE) {
                consecutiveFails = if (rec.fail == DiagCallPhaseFail.TIMEOUT)
                    consecutiveFails + 1 else 0
                // The !nodeBroken guard makes the note appear once; the phase that caused the
                // second timeout keeps its own TIMEOUT record.
                if (consecutiveFails >= DiagCallTuning.MAX_FAILED_SWITCHES && !nodeBroken) {
                    env.note("диагностический звонок: $consecutiveFails неудачи " +
                        "смены подряд — возврат на обычный путь, остальные узлы " +
                        "пропущены (cancelled)")
                    nodeBroken = true
                }
            }
        }
        return finish(DiagCallEnd.DONE, plans, startMs)
    }

    /** Звонок не начался: фаз нет, публикуется итог с причиной. */
    private fun finishEarly(end: DiagCallEnd): DiagCallEnd {
        // There are no records and total is 0; this method does not hang up, so the callers that
        // need a hang-up do it before calling here.
        env.note("диагностический звонок: не начался — ${end.code}")
        env.close()
        publish(DiagCallState(phase = DiagCallState.Phase.FINISHED,
            end = end, video = video))
        return end
    }

    /** Финиш с причиной: нехватка записей добивается cancelled-записями — итог
     *  ВСЕГДА считает полную длину набора фаз, а не только то, что успело. */
    private fun finish(end: DiagCallEnd, plans: List<DiagPhasePlan>,
                       startMs: Long): DiagCallEnd {
        val tag = env.callTag
        // Недостающие фазы дописываются как отменённые.
        for (p in plans) {
            // A plan counts as recorded when its index is not above records.size. Example: with
            // plans indexed 1 to 5 and 2 records, plans 3, 4 and 5 are appended, since size grows
            // with each append.
            if (p.index > records.size) {
                records.add(DiagPhaseRecord(p, video).apply {
                    fail = DiagCallPhaseFail.CANCELLED
                })
                env.log(DiagCallLog.phase(tag, records.last()))
            }
        }
        // ok counts records with ok set. The duration is rounded to whole seconds, so 12600 ms
        // gives 13.
        env.log(DiagCallLog.end(tag, ok = records.count { it.ok },
            total = plans.size,
            durS = ((env.nowMs - startMs) / 1000.0).roundToLong(), end = end.code))
        // Hangs up only if the call has not already ended, which avoids a second end.
        if (env.callEnded == null) env.hangUp()
        env.close()
        publish(DiagCallState(phase = DiagCallState.Phase.FINISHED, current = 0, total = plans.size,
            results = records.map { it.port() }, end = end, video = video))
        return end
    }

    /** Одна фаза: смена пути, окно измерения, досрочный фейл, прерывание.
     *  Прогресс публикует [run] перед вызовом. */
    private suspend fun runPhase(p: DiagPhasePlan): Pair<DiagPhaseRecord, DiagCallEnd?> {
        val t = env.nowMs
        // The window includes the path switch. Example: totalS 20 at t 1000 gives endMs 21000, so
        // a 3 s switch leaves about 17 s of measuring.
        val endMs = t + p.totalS * 1000L
        val rec = DiagPhaseRecord(p, video)
        val meter = DiagMeter()
        // Последний снимок статистики.
        var snap: DiagSample? = null

        // --- Задать путь (AUTO = оставить то, что и так сложилось) ---
        if (p.kind != DiagCallPhaseKind.AUTO) {
            // A NODE phase without a UDP address fails at once with ERROR and makes no switch
            // request.
            if (p.kind == DiagCallPhaseKind.NODE && !p.hasUDP) {
                env.note("диагностический звонок: у узла ${p.want ?: "?"} нет адреса " +
                    "UDP — фаза ${p.index} не выполнена")
                return failNow(rec, snap, t, DiagCallPhaseFail.ERROR)
            }
            // Запрос смены пути; дальше ждём пришедшего поколения и нужного пути.
            val path = when (p.kind) {
                DiagCallPhaseKind.NODE -> DiagPath.Node(p.want ?: "?")
                DiagCallPhaseKind.DIRECT -> DiagPath.Direct
                else -> null
            }
            // A null generation means the switch request was not accepted, and the phase fails
            // with ERROR.
            val gen = env.switchPath(path) ?: return failNow(rec, snap, t, DiagCallPhaseFail.ERROR)
            // Ждём завершения смены, не дольше 8 с.
            val swStart = env.nowMs
            while (true) {
                // Interruption is checked before each sleep, so a cancel ends the phase within one
                // 500 ms step.
                interrupted(rec, snap, t)?.let { return it }
                env.sleep(DiagCallTuning.POLL_MS)
                val s = env.sample()
                // Samples taken while switching go to observe, not measure, and the latest one is
                // kept for the path checks below.
                if (s != null) { snap = s; meter.observe(s, env.nowMs - t) }
                // Поколение дошло и ICE подключён.
                val relOk = env.negotiatedGeneration >= gen
                val ice = relOk && env.iceConnected
                val path = when (p.kind) {
                    // A NODE path is confirmed only when the chosen candidate is "relay" and the
                    // TURN node matches want; DIRECT needs the path "direct".
                    DiagCallPhaseKind.NODE -> snap?.s?.candidate?.first == "relay" &&
                        snap?.s?.turnNode == p.want
                    DiagCallPhaseKind.DIRECT -> snap?.s?.path == "direct"
                    else -> true
                }
                if (ice && path) {
                    // The success check runs before the timeout check, so success found at the 8 s
                    // poll still counts.
                    rec.switchMs = env.nowMs - swStart
                    switchNote(snap, p, swStart, toReal = "соединилось", relOk)
                    break
                }
                // Смена не завершилась за 8 с: исход по виду фазы.
                if (env.nowMs - swStart >= DiagCallTuning.SWITCH_MAX_S * 1000L) {
                    // DIRECT always fails as NO_DIRECT. A NODE phase with ICE up and a sample on
                    // the wrong path fails as NODE_MISMATCH. Everything else fails as TIMEOUT, the
                    // only code that feeds the consecutive-fail count in run.
                    val code = when {
                        p.kind == DiagCallPhaseKind.DIRECT -> DiagCallPhaseFail.NO_DIRECT
                        ice && snap != null && p.kind == DiagCallPhaseKind.NODE ->
                            DiagCallPhaseFail.NODE_MISMATCH
                        else -> DiagCallPhaseFail.TIMEOUT
                    }
                    val stateName = when (code) {
                        DiagCallPhaseFail.NO_DIRECT -> "напрямую не соединилось (no_direct)"
                        DiagCallPhaseFail.NODE_MISMATCH -> "путь не через нужный узел " +
                            "(node_mismatch)"
                        else -> "не успело (timeout)"
                    }
                    switchNote(snap, p, swStart, toReal = stateName, relOk)
                    // Снимаем запоздавшую смену пути.
                    env.abortSwitch()
                    return failNow(rec, snap, t, code)
                }
            }
        }

        // --- Первый замер после установки пути ---
        val cur = snap
        // After a switch, the last snapshot is measured without a new sample. For AUTO, or when no
        // sample came, a fresh one is taken.
        if (p.kind != DiagCallPhaseKind.AUTO && cur != null) {
            meter.measure(cur, env.nowMs - t)
        } else {
            env.sample()?.let { snap = it; meter.measure(it, env.nowMs - t) }
        }

        // --- Дослушать окно до endMs, копя замеры; разрыв прерывает фазу ---
        while (env.nowMs < endMs) {
            interrupted(rec, snap, t)?.let { return it }
            // Clamps each wait to the time left: 1200 ms left gives 500, 300 gives 300, and it
            // never drops below 1.
            val waitMs = min(DiagCallTuning.POLL_MS, max(1L, endMs - env.nowMs))
            env.sleep(waitMs)
            env.sample()?.let { snap = it; meter.measure(it, env.nowMs - t) }
        }
        // Only a full window reaches this point, and only here are ok and measured set.
        meter.fill(rec, env.nowMs - t)
        rec.ok = true
        rec.measured = true
        rec.durS = durS(t)
        rec.notePath(snap?.s, env.vpn)
        return Pair(rec, null)
    }

    /**
     * Elapsed seconds since t0, rounded to the nearest whole second.
     */
    private fun durS(t0: Long) = ((env.nowMs - t0) / 1000.0).roundToLong()

    /** Прерывание фазы: запись помечается cancelled, причина уходит в finish(). */
    private fun interrupted(rec: DiagPhaseRecord, snap: DiagSample?, t0: Long):
        Pair<DiagPhaseRecord, DiagCallEnd>? {
        // Returns null while neither cancellation nor a call end is seen, and the caller keeps
        // going.
        val end = interruption() ?: return null
        rec.fail = DiagCallPhaseFail.CANCELLED
        rec.durS = durS(t0)
        rec.notePath(snap?.s, env.vpn)
        return Pair(rec, end)
    }

    /** Досрочный фейл фазы с кодом; звонок продолжается. */
    private fun failNow(rec: DiagPhaseRecord, snap: DiagSample?, t0: Long,
                        code: DiagCallPhaseFail): Pair<DiagPhaseRecord, DiagCallEnd?> {
        // Leaves ok and measured unset, so the phase counts as not passed in finish.
        rec.fail = code
        rec.durS = durS(t0)
        rec.notePath(snap?.s, env.vpn)
        return Pair(rec, null)
    }

    /** Итог смены пути одной строкой в журнал. */
    private fun switchNote(snap: DiagSample?, p: DiagPhasePlan, t0: Long,
                            toReal: String, relOk: Boolean) {
        // Reads iceConnected again at logging time, so the status logged can differ from the value
        // used in the decision.
        val cand = snap?.s?.candidate
        val genAck = if (relOk) "получен" else "не получен"
        val signal = if (env.iceConnected) "соединён" else "не соединён"
        env.note("диагностика: итог смены пути, фаза ${p.index} — $toReal: " +
            "ответ собеседника $genAck, ICE $signal, выбранная пара " +
            "${cand?.first ?: "?"}/${cand?.second ?: "?"}, ${env.nowMs - t0} мс")
    }

    companion object {
        /** Код отказа создания звонка → исход. */
        fun endOfCreateFailure(code: String): DiagCallEnd = when (code) {
            "blocked" -> DiagCallEnd.BLOCKED
            "unknown_user" -> DiagCallEnd.UNKNOWN_USER
            "forbidden_transition" -> DiagCallEnd.SELF_CALL
            "busy" -> DiagCallEnd.BUSY
            else -> DiagCallEnd.FAILED
        }

        /** Завершение до ответа → исход по reason. */
        fun endBeforeAnswer(e: DiagCallEnded): DiagCallEnd = when (e.reason) {
            "rejected" -> DiagCallEnd.DECLINED
            "busy" -> DiagCallEnd.BUSY
            "no_answer" -> DiagCallEnd.NOT_ANSWERED
            "unavailable" -> DiagCallEnd.NOT_ANSWERED
            "cancelled" -> DiagCallEnd.CANCELLED
            else -> DiagCallEnd.FAILED
        }
    }
}
