/*
 * Keeps the screen-on flag in step with the call phase and calls the callback only when the flag
 * flips. update must get every new snapshot; on always holds the last value passed to apply.
 */
package galledor.messenger.core

import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot

/**
 * Держит экран включенным, пока звонок в одной из фаз [PHASES].
 * [apply] вызывается только при смене состояния (`on`).
 */
class ScreenAwake(private val apply: (Boolean) -> Unit) {
    var on = false; private set

    fun update(s: CallSnapshot?) {
        val k = keep(s)
        // A repeated value returns early, so the first null snapshot (on starts false) triggers
        // nothing.
        if (k == on) return
        on = k
        apply(k)
        galledor.messenger.core.CoreLog.i("SCREEN", "keep_on $k")
    }

    companion object {
        private val PHASES =
            setOf(CallPhase.INCOMING, CallPhase.OUTGOING, CallPhase.CONNECTING, CallPhase.ACTIVE, CallPhase.RECONNECTING)
        /**
         * A null snapshot or a phase outside the set means the screen is released.
         */
        fun keep(s: CallSnapshot?) = s != null && s.phase in PHASES
    }
}
