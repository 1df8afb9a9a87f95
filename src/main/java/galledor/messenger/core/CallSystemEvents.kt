/*
 * Callbacks from the system call service into the app, keyed by call id, for user actions,
 * failures, the available audio outputs and route changes between speaker and bluetooth.
 */
package galledor.messenger.core

import galledor.messenger.ui.AudioOutput

interface CallSystemEvents {

    fun answer(callId: String)

    fun reject(callId: String)

    fun end(callId: String)

    fun hold(callId: String, held: Boolean)

    fun mute(callId: String, muted: Boolean)

    fun silence(callId: String)

    fun failed(callId: String, outgoing: Boolean)

    fun outputs(
        callId: String,
        options: List<AudioOutput>,
        current: AudioOutput?
    )

    fun showIncoming(callId: String)

    fun route(callId: String, speaker: Boolean, bluetooth: Boolean)
}
