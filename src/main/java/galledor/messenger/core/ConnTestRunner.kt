/*
 * Runs a connection diagnostic: start() checks the preconditions, builds variants from the ICE
 * server list and launches one coroutine that runs each variant's loop in turn, each under its own
 * timeout. Progress and the final results go to a StateFlow for the UI and are logged as lines
 * tagged with the run id. A cancel from the button, a starting call or backgrounding records a
 * reason once and aborts the current loop. The runner then stops before the next variant. job,
 * loop and cancelReason are shared between the public calls and the running coroutine. runAll's
 * finally block clears job, so a new run can start afterwards.
 */
package galledor.messenger.core

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import galledor.messenger.ui.ConnTestFail
import galledor.messenger.ui.ConnTestPort
import galledor.messenger.ui.ConnTestRefusal
import galledor.messenger.ui.ConnTestResult
import galledor.messenger.ui.ConnTestState
import galledor.messenger.ui.ConnTestVariant
import kotlin.math.roundToLong

/**
 * Прогон диагностики соединения: по очереди гоняет варианты (узел × протокол),
 * каждый под общим deadline, пишет журнал и состояние для UI.
 */
class ConnTestRunner(
    private val scope: CoroutineScope,
    private val iceServers: () -> List<JSONObject>,
    private val connected: () -> Boolean,
    private val callActive: () -> Boolean,
    private val makeLoop: (ConnTestSpec, (ConnTestNote) -> Unit) -> ConnTestLooping,
    private val net: () -> String? = { null },
    private val vpn: () -> String = { "?" },
    private val appVersion: String = "0.8.28",
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val deadlineMs: Long = ConnTestTuning.VARIANT_DEADLINE_MS,
    private val afterRun: () -> Unit = {},
) : ConnTestPort {

    // Only this class writes the mutable flow; the UI sees it through the read-only state
    // property.
    private val _state = MutableStateFlow(ConnTestState())
    override val state: StateFlow<ConnTestState> = _state

    /** Текущий run_id; новый выдаётся при каждом старте прогона. */
    private var run = ConnTestLog.newRun()

    // True from the moment start() assigns job until runAll's finally block clears it.
    val running: Boolean get() = job != null
    private var job: Job? = null
    // Set by the first cancel of a run and reset to null in start(). While it is non-null, later
    // cancels are ignored.
    var cancelReason: ConnTestNote.CancelReason? = null
        private set
    /** Loop текущего варианта; его прерывает отмена. */
    private var loop: ConnTestLooping? = null

    /** Писатель журнала прогона; по умолчанию — CoreLog. */
    var log: (String) -> Unit = { CoreLog.line(it) }

    /** Старт с ведущей проверки. Возврат — причина отказа или null, если прогон запущен. */
    override fun start(): ConnTestRefusal? {
        // Variants come from the current ICE server list; an empty list leads to a NO_NODES
        // refusal below.
        val specs = ConnTestSpec.variants(iceServers())
        // A refused start is logged under a throwaway run id, so the run field and an ongoing
        // run's log lines keep their id.
        refusal(job != null, callActive(), connected(), specs.size)?.let { r ->
            log(ConnTestNote.NotStarted(r).line(ConnTestLog.newRun()))
            return r
        }
        run = ConnTestLog.newRun()   // новый run_id на каждый прогон
        val runId = run
        cancelReason = null
        _state.value = ConnTestState(phase = ConnTestState.Phase.RUNNING, current = 0, total = specs.size)
        log(ConnTestLog.start(runId, specs.size, net(), vpn(), appVersion))
        // Start time for the total duration written when the run ends.
        val started = clock()
        // Ленивая корутина: `job` присваивается до того, как тело начнёт выполняться,
        // и запускается сразу следом.
        val j = scope.launch(start = CoroutineStart.LAZY) {
            runAll(runId, specs, started)
        }
        job = j
        j.start()
        return null
    }

    /** Отмена кнопкой. */
    override fun cancel() = cancel(ConnTestNote.CancelReason.BUTTON)
    /** Звонок начался во время теста — прервать прогон. */
    fun callStarted() = cancel(ConnTestNote.CancelReason.CALL)
    /** Приложение ушло в фон — прервать прогон. */
    fun appBackgrounded() = cancel(ConnTestNote.CancelReason.BACKGROUND)

    private fun cancel(reason: ConnTestNote.CancelReason) {
        // Does nothing when no run is active or a reason is already recorded, so the first reason
        // wins and is logged only once.
        if (job == null || cancelReason != null) return
        cancelReason = reason
        log(ConnTestNote.Cancelled(reason).line(run))
        // текущий вариант прерывается немедленно (abort)
        loop?.abort()
    }

    /** Deadline варианта: по истечении — FAIL(ERROR) без чисел, loop прерывается. */
    private suspend fun runWithDeadline(l: ConnTestLooping, spec: ConnTestSpec): ConnTestOutput {
        // On timeout the block is cancelled and null comes back; a loop that completes returns its
        // output unchanged.
        val o = withTimeoutOrNull(deadlineMs) { l.run() }
        if (o != null) return o
        l.abort()
        log(ConnTestNote.Deadline(spec.node, spec.proto, deadlineMs).line(run))
        return ConnTestOutput(ConnTestVariant(spec.node, spec.proto, ConnTestResult.FAIL, ConnTestFail.ERROR))
    }

    /** Прогон целиком. try/finally: итог прогона пишется в журнал и в state при любом исходе. */
    private suspend fun runAll(runId: String, specs: List<ConnTestSpec>, t0: Long) {
        val results = mutableListOf<ConnTestVariant>()
        try {
            for ((i, spec) in specs.withIndex()) {
                // Checked only between variants: a cancel during a variant aborts that loop, and
                // the run then stops here before the next variant.
                if (cancelReason != null) break
                // current counts the variant that is starting now, so with three variants the first
                // one shows 1 of 3.
                _state.value = ConnTestState(
                    phase = ConnTestState.Phase.RUNNING,
                    current = i + 1, total = specs.size,
                    currentNode = spec.node, currentProto = spec.proto,
                    results = results.toList(), best = ConnTestLog.best(results))
                // Notes from the loop are logged under this run's local id, not the shared run
                // field.
                val l = makeLoop(spec) { note -> log(note.line(runId)) }
                loop = l
                val o = runWithDeadline(l, spec)
                // Cleared so that a cancel arriving between variants does not abort a loop that
                // has already finished.
                loop = null
                // после отмены исход варианта — CANCELLED, цифры берутся из вывода loop'а
                val v = if (cancelReason != null) ConnTestVariant(spec.node, spec.proto, ConnTestResult.CANCELLED) else o.variant
                // RTT, throughput and net still come from the loop output, even for a CANCELLED or
                // deadline result.
                log(ConnTestLog.variant(runId, v, o.rttMs, o.availKbps, o.net, vpn()))
                results.add(v)
            }
        } finally {
            // Elapsed milliseconds rounded to whole seconds: 14,600 ms gives 14.6, which rounds to
            // 15.
            val dur = ((clock() - t0) / 1000.0).roundToLong()
            log(ConnTestLog.end(runId, results, specs.size, dur))
            _state.value = ConnTestState(
                phase = if (cancelReason == null) ConnTestState.Phase.DONE else ConnTestState.Phase.CANCELLED,
                current = 0, total = specs.size, results = results.toList(),
                best = ConnTestLog.best(results))
            // Cleared before afterRun, so running is already false inside that callback and
            // start() can launch a new run from there.
            job = null
            afterRun()
        }
    }

    companion object {
        /** Ведущая проверка перед стартом. Порядок проверок задаёт приоритет причин отказа. */
        fun refusal(running: Boolean, callActive: Boolean, connected: Boolean, variants: Int): ConnTestRefusal? = when {
            // The first matching check wins: with a call active and a run already going, the
            // refusal is DURING_CALL, not RUNNING.
            callActive -> ConnTestRefusal.DURING_CALL
            !connected -> ConnTestRefusal.NOT_CONNECTED
            variants == 0 -> ConnTestRefusal.NO_NODES
            running -> ConnTestRefusal.RUNNING
            else -> null
        }
    }
}
