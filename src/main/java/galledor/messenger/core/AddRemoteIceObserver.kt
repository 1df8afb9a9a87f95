/*
 * Receives the result of adding one remote ICE candidate. Success does nothing. On failure,
 * IceAddErrors formats a line from the generation, the candidate type and whether it came from the
 * queue, and the line is logged under CALL.
 */
package galledor.messenger.core

import org.webrtc.AddIceObserver

/** Колбэк addIceCandidate. При success заглушка; при отказе пишет строку IceAddErrors в лог. */
class AddRemoteIceObserver(
    private val errs: IceAddErrors,
    private val generation: Int,
    private val type: String,
    private val fromQueue: Boolean,
) : AddIceObserver {
    override fun onAddSuccess() {}

    override fun onAddFailure(error: String) {
        CoreLog.e("CALL", errs.fail(generation, type, error, fromQueue))
    }
}
