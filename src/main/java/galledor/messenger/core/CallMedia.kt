/*
 * Abstracts the media layer that the call core drives for one call at a time. A call may begin
 * with prepare using the ICE servers, then start with the caller role and video flag. After that,
 * remote SDP and ICE are fed in, while local SDP and ICE leave through the onLocalSdp and
 * onLocalIce callbacks the core assigns. stop ends the call and may carry the end reason. Mic,
 * video, audio-output and VPN state are published as StateFlows, and members with default bodies
 * let simpler implementations ignore features they lack.
 */
package galledor.messenger.core

import android.view.View
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import galledor.messenger.ui.AudioOutput

interface CallMedia {
    val state: StateFlow<MediaState>
    var muted: Boolean
    /** Local hold state. */
    var held: Boolean
    /** The peer has put the call on hold. */
    var peerHeld: Boolean
    val micSilenced: StateFlow<Boolean>
    val micUnavailable: StateFlow<Boolean>
    /** Camera on/off (mid-call video). */
    fun setCamera(on: Boolean)
    fun resumeCamera()
    val video: StateFlow<VideoInfo>
    val outputs: StateFlow<Pair<List<AudioOutput>, AudioOutput?>>
    var speaker: Boolean
    fun setOutput(id: String)
    fun dropAutoSpeaker()
    /** Mid-call switch from audio to video. */
    fun upgradeToVideo()
    /** Back to audio-only on our side; the call stays audio-only. */
    fun downgradeToAudio()
    fun localView(): View?
    fun remoteView(): View?
    fun switchCamera()
    fun relayoutVideo(why: String) {}
    /** Optional per-call setup; no-op by default. */
    fun prepare(callId: String, iceServers: List<JSONObject>) {}
    /**
     * Counterpart of prepare for the same callId; it is also a no-op unless overridden.
     */
    fun unprepare(callId: String) {}
    fun start(callId: String, isCaller: Boolean, iceServers: List<JSONObject>, video: Boolean)
    /**
     * generation is the same counter that onLocalSdp and onLocalIce report, so signalling in both
     * directions carries matching tags.
     */
    fun remoteSdp(type: String, sdp: String, generation: Int)
    fun remoteIce(candidate: String, sdpMid: String, index: Int, generation: Int)
    /** Local SDP to send: (type, sdp, generation). */
    var onLocalSdp: (String, String, Int) -> Unit
    /** Local ICE candidate to send: (candidate, sdpMid, index, generation). */
    var onLocalIce: (String, String, Int, Int) -> Unit
    /** Tears down per-call state; [endReason] is why the call ended, if known. */
    fun stop(endReason: String? = null)
    /** Invoked when the media layer gives up on connecting. */
    var onGiveUp: (Boolean) -> Unit
    var onCellularHold: (Boolean) -> Unit
    var routeBySystem: ((Boolean) -> Unit)?
    fun setConnForeign(v: Boolean?) {}
    fun wipeConnForeign() {}
    /**
     * The getter returns the shared NO_VPN_PROBE flow, so an implementation with no VPN probing
     * needs no override.
     */
    val vpnStatus: StateFlow<VpnStatus> get() = NO_VPN_PROBE
    /** Default: a flow that holds null. */
    val vpnVideoLimit: StateFlow<VpnVideoLimit?> get() = NO_VPN_VIDEO
    fun setVpnVideo(limit: VpnVideoLimit?) {}
    /** Current VPN verdict; null by default. */
    fun vpnVerdictNow(): Boolean? = null
    /** Reports inbound/outbound audio byte counts to [cb]. */
    fun audioBytes(cb: (audioIn: Long?, audioOut: Long?) -> Unit)

    /** Attempts to repair stalled audio; no-op by default. */
    fun audioRepair(noIncoming: Boolean, recvGrew: Boolean, paused: Boolean) {}

    /**
     * Like the other hooks with bodies here, this does nothing unless an implementation overrides
     * it.
     */
    fun dialVideo(callId: String) {}
}
