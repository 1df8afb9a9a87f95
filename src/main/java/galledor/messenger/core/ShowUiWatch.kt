/*
 * Tracks, per call id, the creation time, the pending timeout cancel and whether onLate has
 * already fired. created starts the timer, shown cancels it and reports the elapsed time, and
 * ended clears everything.
 */
package galledor.messenger.core

/**
 * Замеряет, сколько звонок живёт до показа экрана, и сообщает, если показа нет дольше timeoutMs.
 * Только отмечает время и сообщает — решений не принимает.
 */
class ShowUiWatch(
    private val timeoutMs: Long,
    private val now: () -> Long,
    /** Возвращает отмену запланированного действия. */
    private val schedule: (delayMs: Long, run: () -> Unit) -> (() -> Unit)
) {

    private val createdAt = HashMap<String, Long>()
    private val cancels = HashMap<String, () -> Unit>()
    private val fired = HashSet<String>()

    fun created(callId: String, onLate: (callId: String) -> Unit) {
        if (createdAt.containsKey(callId)) return  // повторный вызов — метка остаётся с первого
        createdAt[callId] = now()
        // The timer removes its own cancel entry, so waiting turns false once it fires.
        cancels[callId] = schedule(timeoutMs) {
            cancels.remove(callId)
            // This check skips calls already removed by ended, and fired keeps onLate to at most
            // one run.
            if (callId in createdAt && callId !in fired) {
                fired += callId
                onLate(callId)
            }
        }
    }

    /** null — звонок не отмечен как созданный или уже кончился. */
    fun shown(callId: String): Shown? {
        val created = createdAt[callId] ?: return null
        cancels.remove(callId)?.invoke()
        // Example: created at 1 000 and shown at 4 500 gives afterMs 3 500. Entries remain, so
        // repeated calls still return a result.
        return Shown(afterMs = now() - created, afterFallback = callId in fired)
    }

    /** Звонок кончился — таймер отменяется, отметки убираются. */
    fun ended(callId: String) {
        createdAt.remove(callId)
        cancels.remove(callId)?.invoke()
        fired -= callId
    }

    /** Идёт ли ещё отсчёт для звонка. */
    fun waiting(callId: String): Boolean = callId in cancels

    data class Shown(val afterMs: Long, val afterFallback: Boolean)
}
