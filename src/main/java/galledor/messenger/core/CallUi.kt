/*
 * Contract for the app's own call screens and notifications: it shows incoming and ongoing calls,
 * updates hold and video state, silences ringing, tracks screen changes and clears a call by id.
 */
package galledor.messenger.core

import galledor.messenger.ui.PeerRef

interface CallUi {

    fun showIncoming(
        callId: String,
        peer: PeerRef,
        video: Boolean,
        phone: String?,
        onScreen: Boolean,
        timeoutMs: Long
    ): Boolean

    fun showOngoing(callId: String, peer: PeerRef, video: Boolean)

    fun ongoingHeld(callId: String, peer: PeerRef, video: Boolean, held: Boolean)

    fun ongoingVideo(callId: String, peer: PeerRef, video: Boolean)

    fun clear(callId: String, ongoing: Boolean)

    fun silenceIncoming(callId: String)

    fun screenChanged(callId: String, onScreen: Boolean)
}
