/*
 * Keeps a window shown over the lock screen for as long as one call stays live, and reports each
 * on/off change through the apply callback. callOpened cancels any earlier watcher and may switch
 * the window on straight away. It then starts a coroutine that waits for a snapshot of that
 * callId, holds while the call's phase is not ENDED, and then switches the window off.
 */
package galledor.messenger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

import galledor.messenger.core.CoreLog
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot

/**
 * Держит окно поверх экрана блокировки, пока идёт вызов с нужным callId.
 * Состояние окна передаётся в [apply] при каждом его изменении.
 */
class OverLockGate(
    private val scope: CoroutineScope,
    private val calls: Flow<CallSnapshot?>,
    private val apply: (Boolean) -> Unit,
) {
    private var job: Job? = null

    /** Включено ли окно поверх блокировки прямо сейчас. */
    var on: Boolean = false
        private set

    /**
     * Вызов открылся. [waitMs] — сколько ждать снимка этого вызова; при 0 окно
     * заранее не включается и берётся первый же снимок из [calls].
     */
    fun callOpened(callId: String, waitMs: Long = 20_000L) {
        // The cancelled watcher never reaches its own set(false), so a window already on stays on
        // into the new call.
        job?.cancel()
        if (waitMs > 0) {
            set(true, callId)
        }
        job = scope.launch {
            val snap: CallSnapshot? =
                if (waitMs > 0) withTimeoutOrNull(waitMs) {
                    calls.first { it?.callId == callId }
                } else {
                    // With waitMs 0 only the first emitted snapshot counts; one for a different
                    // call gives null.
                    calls.first()?.takeIf { it.callId == callId }
                }
            if (!callOpenedLive(callId, snap)) {
                CoreLog.i("CALL", "окно поверх блокировки: вызов ${callId.take(8)} не идёт")
            } else {
                set(true, callId)
                // Держим, пока вызов не кончится.
                calls.first { current -> !callOpenedLive(callId, current) }
            }
            set(false, callId)
        }
    }

    private fun callOpenedLive(callId: String, snap: CallSnapshot?): Boolean =
        snap != null && snap.callId == callId && snap.phase != CallPhase.ENDED

    private fun set(value: Boolean, callId: String) {
        // This early return makes set(true) before and after the snapshot call apply only once.
        if (on == value) return
        on = value
        apply(value)
        CoreLog.i(
            "CALL",
            if (value) "окно поверх блокировки — на время вызова ${callId.take(8)}"
            else "окно поверх блокировки снято (вызов ${callId.take(8)})",
        )
    }

}
