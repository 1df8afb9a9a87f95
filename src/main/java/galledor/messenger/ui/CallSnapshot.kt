package galledor.messenger.ui

import java.util.Date

/**
 * Single immutable view of the call. Equality is structural, so two equal
 * snapshots compare equal field by field.
 *
 * `connectedAt` holds the moment the call became connected, or null before that.
 */
data class CallSnapshot(
    val callId: String,
    val peer: PeerRef,
    val direction: CallDirection,
    val mediaType: MediaType,
    val phase: CallPhase,
    val endReason: CallEndReason? = null,
    val connectedAt: Date? = null,
    val micMuted: Boolean = false,
    val speakerOn: Boolean = false,
    val cameraOn: Boolean = false,
    val frontCamera: Boolean = true,
    val peerCameraOn: Boolean = true,
    val quality: CallQuality? = null,
    val videoOffer: VideoOffer? = null,
    val videoDeclined: Boolean = false,
    val onHold: Boolean = false,
    val peerOnHold: Boolean = false,
    val audioOutputs: List<AudioOutput> = emptyList(),
    val audioOutput: AudioOutput? = null,
    val audioProblem: AudioProblem? = null,
    val endDetail: CallEndDetail? = null,
    val micSilencedBySystem: Boolean = false,
    /** True while the local camera is paused. */
    val cameraPaused: Boolean = false,
    /** True while the remote camera is paused. */
    val peerCameraPaused: Boolean = false,
    /** True when a VPN hint for the call's audio should be shown. */
    val vpnHint: Boolean = false,
    /** Same idea as [vpnHint] but for the video stream. Independent of [vpnHint];
     *  both can be true at once. */
    val vpnVideoHint: Boolean = false,
)
