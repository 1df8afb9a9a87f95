/*
 * Contract between the app and a system call service, keyed by call id: the app reports each
 * call's lifecycle, video and audio routing, and the service sends user actions back through the
 * events listener.
 */
package galledor.messenger.core

import galledor.messenger.ui.PeerRef

interface CallSystem {

    fun incoming(callId: String, peer: PeerRef, video: Boolean): Boolean

    fun outgoing(callId: String, peer: PeerRef, video: Boolean)

    fun active(callId: String)

    fun ended(callId: String, reason: String?)

    fun setOutput(callId: String, outputId: String)

    fun setSpeaker(callId: String, on: Boolean)

    fun video(callId: String, systemVideo: SystemVideo)

    fun resume(callId: String, userAsked: Boolean = false)
            : Boolean

    fun manages(callId: String): Boolean

    fun outgoingPermitted(): Boolean

    /**
     * Listener for actions from the system side; it is nullable, so it may not be set yet.
     */
    var events: CallSystemEvents?
}
