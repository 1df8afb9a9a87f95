/*
 * Gates and runs one diagnostic call at a time behind DiagCallPort. start() passes the refusal
 * gate, builds the peer's environment and launches a DiagCallScenario whose state updates are
 * pushed into state. The job and scenario fields mark a run in progress, and the coroutine's
 * finally clears them, which lets the next start pass the RUNNING check. The run's result lands in
 * lastEnd.
 */
package galledor.messenger.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import galledor.messenger.ui.DiagCallEnd
import galledor.messenger.ui.DiagCallPort
import galledor.messenger.ui.DiagCallRefusal
import galledor.messenger.ui.DiagCallState

/**
 * Раннер диагностического звонка: проверяет условия старта, запускает
 * [DiagCallScenario] и отдаёт через [DiagCallPort] доступность, состояние,
 * старт и отмену.
 */
class DiagCallRunner(
    private val scope: CoroutineScope,
    /** User id to call, or null when no target is available. */
    private val target: () -> String?,
    /** Whether the client is currently connected. */
    private val isConnected: () -> Boolean,
    /** Whether a call is already in progress. */
    private val callActive: () -> Boolean,
    private val connTestRunning: () -> Boolean,
    private val makeEnv: (peer: String) -> DiagCallEnvironment,
    private val note: (String) -> Unit = { CoreLog.i("DIAG", it) },
) : DiagCallPort {

    // Computed once at construction; afterwards it changes only when targetChanged() is called.
    private val _available = MutableStateFlow(target() != null)
    override val available: StateFlow<Boolean> = _available
    private val _state = MutableStateFlow(DiagCallState())
    override val state: StateFlow<DiagCallState> = _state

    private var scenario: DiagCallScenario? = null
    private var job: Job? = null
    var lastEnd: DiagCallEnd? = null
        private set

    val running: Boolean get() = job != null

    override fun start(video: Boolean): DiagCallRefusal? {
        val peer = target()
        val refusal = refusal(
            hasTarget = peer != null,
            callActive = callActive(),
            connected = isConnected(),
            running = job != null,
            connTestRunning = connTestRunning(),
        )
        if (refusal != null) {
            // A refused start leaves job, scenario and lastEnd untouched.
            note("диагностический звонок: не начат — ${refusal.code}")
            return refusal
        }
        // Invariant of the refusal above: `peer != null` once we get past it.
        // Инвариант отказа выше: `peer != null`, как только мы прошли мимо него.
        val env = makeEnv(peer!!)
        val s = DiagCallScenario(env, video = video) { _state.value = it }
        scenario = s
        // Cleared before launch so the previous run's end is not read while a new run is going; it
        // stays null if run() throws.
        lastEnd = null
        // The lazy start makes also() assign job before the body can run. With an eager start, a
        // coroutine that finished immediately would have its finally's null overwritten by the
        // later assignment, leaving running stuck true.
        scope.launch(start = CoroutineStart.LAZY) {
            try {
                lastEnd = s.run()
            } finally {
                scenario = null
                job = null
            }
        }.also { job = it }.start()
        return null
    }

    override fun cancel() {
        // Does nothing when no run is active. The scenario's completion clears job through the
        // finally above.
        scenario?.cancel()
    }

    /** Recomputes [available] from [target]. */
    fun targetChanged() {
        _available.value = target() != null
    }

    companion object {
        /**
         * Start gate: the first failing condition in this order, or null when the
         * call may start.
         */
        fun refusal(
            hasTarget: Boolean,
            callActive: Boolean,
            connected: Boolean,
            running: Boolean,
            connTestRunning: Boolean,
        ): DiagCallRefusal? = when {
            // The order decides which reason is reported. No target while also disconnected yields
            // UNAVAILABLE, and a conn test during an active call yields DURING_CALL.
            !hasTarget -> DiagCallRefusal.UNAVAILABLE
            callActive -> DiagCallRefusal.DURING_CALL
            !connected -> DiagCallRefusal.NOT_CONNECTED
            running -> DiagCallRefusal.RUNNING
            connTestRunning -> DiagCallRefusal.CONN_TEST_RUNNING
            else -> null
        }
    }
}
