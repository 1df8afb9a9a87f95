/*
 * Picks the reaction to a network change by ordered checks and spaces restarts at least minGapMs
 * apart.
 */
package galledor.messenger.core

object NetChangeRule {

    fun decide(
        isCaller: Boolean,
        talked: Boolean,
        recovering: Boolean,
        scheduled: Boolean,
    ): NetChange = when {
        !talked -> NetChange.NOT_TALKING
        recovering -> NetChange.RECOVERING
        !isCaller -> NetChange.WAIT_FOR_CALLER
        scheduled -> NetChange.SCHEDULED
        else -> NetChange.RESTART
    }

    fun delayMs(afterMs: Long, lastRestartMs: Long?, nowMs: Long, minGapMs: Long = CallTuning.NET_CHANGE_MIN_GAP_MS): Long {
        // E.g. last restart 1000, now 3000: gap 2000, so afterMs 500 becomes 2000.
        val gap = lastRestartMs?.let { maxOf(0L, minGapMs - (nowMs - it)) } ?: 0L
        return maxOf(afterMs, gap)
    }
}
