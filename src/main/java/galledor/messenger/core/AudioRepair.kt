/*
 * Decides one sample at a time when a connected call that has stopped receiving audio should
 * restart ICE or give up. The caller owns the State, passes the returned copy into the next step
 * call and acts on the returned Action. All timing comes from the now values the caller supplies.
 */
package galledor.messenger.core

/**
 * Connected-call audio recovery watchdog. Pure and hostless — the host
 * samples inbound RTP and supplies the clock; [step] returns the next
 * watchdog state and one action:
 *  - paused → the episode timer is cleared, nothing else happens;
 *  - reception growing → attempts and the give-up flag are reset;
 *  - no incoming audio for ≥ [noIncomingMs] → [Action.ICE_RESTART]
 *    (cooldown [waitMs] between attempts, at most [maxAttempts]), then
 *    [Action.GIVE_UP] once, unless reception recovers earlier.
 */
object AudioRepair {

    /**
     * @param noIncoming the host saw no incoming audio in this sample.
     * @param paused the episode timer is cleared and nothing is counted.
     * @param recvGrew reception advanced; resets attempts and the give-up flag.
     */
    fun step(
        s: State,
        noIncoming: Boolean,
        now: Long,
        paused: Boolean,
        recvGrew: Boolean,
        noIncomingMs: Long = CallTuning.AUDIO_REPAIR_NO_INCOMING_MS,
        waitMs: Long = CallTuning.AUDIO_REPAIR_WAIT_MS,
        maxAttempts: Int = CallTuning.AUDIO_REPAIR_MAX_ATTEMPTS,
    ): Pair<State, Action> {
        // Pausing clears only the timer; attempts, lastActionAt and gaveUp survive it.
        if (paused) return s.copy(since = null) to Action.NONE
        // Reception recovered — success re-arms everything.
        val st = if (recvGrew) s.copy(attempts = 0, gaveUp = false) else s
        if (!noIncoming) return st.copy(since = null) to Action.NONE
        // since keeps the first silent sample and a restart does not reset it, so after the first
        // attempt only the cooldown paces retries. With the defaults and silence from 0, restarts
        // fire at 3000 and 8000 and GIVE_UP fires at 13000.
        val since = st.since ?: now
        val quiet = st.copy(since = since)
        // After giving up, nothing fires again until recvGrew clears gaveUp.
        if (quiet.gaveUp) return quiet to Action.NONE
        val cooldownDone = quiet.lastActionAt == null || now - quiet.lastActionAt >= waitMs
        if (now - since >= noIncomingMs && cooldownDone) {
            return if (quiet.attempts >= maxAttempts) {
                quiet.copy(gaveUp = true) to Action.GIVE_UP
            } else {
                quiet.copy(attempts = quiet.attempts + 1, lastActionAt = now) to Action.ICE_RESTART
            }
        }
        return quiet to Action.NONE
    }

    data class State(
        val since: Long? = null,
        val attempts: Int = 0,
        val lastActionAt: Long? = null,
        val gaveUp: Boolean = false,
    )

    enum class Action { NONE, ICE_RESTART, GIVE_UP }
}
