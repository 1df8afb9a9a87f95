/*
 * Builds a single CallSnapshot in _current from the domain call, the media state and the VPN
 * status, and rebuilds it on every refresh. refresh picks one of three cases: a pending outgoing
 * create, no call at all, or the domain call. For the domain call it derives the phase from the
 * call state and the media state, re-evaluates both VPN hints, reports camera and ongoing-video
 * changes, and schedules clearing of an ended card. The hint methods keep per-call state and
 * launch coroutines on scope. Those coroutines change the same fields later and then call refresh
 * again.
 */
package galledor.messenger.core

import java.util.Date
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import galledor.messenger.ui.AudioOutputKind
import galledor.messenger.ui.AudioProblem
import galledor.messenger.ui.CallDirection
import galledor.messenger.ui.CallEndReason
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.VideoOffer

/**
 * clock only times the VPN probe for the hint log line. vpnHintHoldMs is the debounce before the
 * VPN hint appears, and vpnVideoHintShowMs is how long the video hint stays up. When ui is null,
 * ongoing-video reports are skipped.
 */
class CoreCall(
    private val scope: CoroutineScope,
    private val media: CallMedia,
    private val ui: CallUi?,
    private val clock: () -> Long,
    private val vpnHintHoldMs: Long,
    private val vpnVideoHintShowMs: Long,
) : CallPort {

    // Call state.
    private val _current = MutableStateFlow<CallSnapshot?>(null)
    /**
     * The delayed clear of an ended card. It is cancelled when a pending create takes the screen
     * and replaced whenever another ENDED refresh runs.
     */
    private var clearJob: Job? = null
    // Video limit hint: shown at most once per call, for vpnVideoHintShowMs.
    private var vpnVideoHint = false

    // Debounced hint (vpnHintHoldMs), shown at most once per call.
    private var vpnHint = false

    // The camera state we last sent to peer; report again only on a change.
    private var sentCamera: SentCamera? = null

    /**
     * The peer flags only reach the snapshot through videoNow or the accepted state, so they have
     * no visible effect on an audio or unaccepted call.
     */
    private var peerOnHold = false
    private var peerCameraOn = false
    private var peerCameraPaused = false
    // Last known system speaker state; used when the outputs are unknown.
    private var systemSpeaker: Boolean? = null

    // Outgoing call being created; shown until the domain call arrives.
    private var pendingCreate: PendingCreate? = null

    /**
     * Id of the call the debounced hint was shown for. Once it equals a call's id, no new debounce
     * starts for that call, even after the hint is dropped.
     */
    private var vpnHintCall: String? = null
    private var vpnHideJob: Job? = null
    /**
     * A non-null value means a debounce timer is running, so further refreshes do not start
     * another.
     */
    private var vpnHoldJob: Job? = null
    private var vpnVideoHintCall: String? = null
    private var vpnVideoHideJob: Job? = null

    /**
     * The domain call. When it is null and nothing is pending, the snapshot becomes null.
     */
    private var call: CallInfo? = null
    /**
     * Set from System.currentTimeMillis, not from clock, on the first ACTIVE phase. Only the
     * ended-card clear job resets it.
     */
    private var connectedAt: Long? = null
    private var connForeign: Boolean? = null
    private var ongoingFor: String? = null
    /**
     * The call id and the video flag last reported to ui for the ongoing call.
     */
    private var ongoingVideo: Pair<String, Boolean>? = null
    private var audioProblem: AudioProblem? = null
    private var videoOffer: VideoOffer? = null
    private var videoDeclined = false
    /**
     * When it equals the call id and a hint was already shown for that call, both hint methods
     * return the stored state unchanged.
     */
    private var vpnDialHintFor: String? = null
    private val vpnVideoHintLines = mutableListOf<String>()

    private fun refresh() {
        // The pending create wins only while its screen flag is set and there is no live domain
        // call, that is, the call is null or ended.
        val pending = pendingCreate?.takeIf {
            val c = call
            it.screen && (c == null || c.state == "ended")
        }
        if (pending != null) {
            // Without this cancel, the clear job of an earlier ended call could null out this
            // pending snapshot 1800 ms later.
            clearJob?.cancel()
            _current.value = CallSnapshot(
                pending.eventId, peerRef(pending.to), CallDirection.OUTGOING,
                if (pending.mt == "video") MediaType.VIDEO else MediaType.AUDIO,
                CallPhase.OUTGOING, speaker = media.speaker,
            )
            return
        }

        val c = call
        if (c == null) {
            if (_current.value != null) {
                _current.value = null
            }
            return
        }
        // Without our own id only an ended call with an empty caller id can still be shown.
        val me = me() ?: if (c.callerId.isEmpty() && c.state == "ended") c.callerId else return
        val outgoing = c.callerId == me
        // An accepted call maps through the media state: ACTIVE or RECONNECTING pass through, and
        // any other media state shows as CONNECTING. Any call state other than invited or accepted
        // is ENDED.
        val p = when (c.state) {
            "invited" -> if (outgoing) CallPhase.OUTGOING else CallPhase.INCOMING
            "accepted" -> when (media.state.value) {
                MediaState.ACTIVE -> CallPhase.ACTIVE
                MediaState.RECONNECTING -> CallPhase.RECONNECTING
                else -> CallPhase.CONNECTING
            }
            else -> CallPhase.ENDED
        }
        if (p == CallPhase.ACTIVE && connectedAt == null) connectedAt = System.currentTimeMillis()
        // The hints depend on the phase and the VPN state, so they are re-evaluated on every refresh.
        vpnDialHint(c, p)
        val hint = vpnHintNow(c, p)
        val videoHint = vpnVideoHintNow(c, p)
        // For example, reason "unavailable" with detail "no_calls" gives CALLEE_NO_CALLS. An
        // unmapped reason gives FAILED. A phase that is not ENDED always gives null.
        val reason =
            if (p != CallPhase.ENDED) null
            else if (c.reason == "unavailable" && c.detail == "no_calls") CallEndReason.CALLEE_NO_CALLS
            else CoreChat.callEndReason(c.reason) ?: CallEndReason.FAILED
        // Once accepted, the actual media video state counts; before that, the requested media type.
        val v = media.video.value
        val videoNow = if (c.state == "accepted") v.isVideo() else c.mediaType == "video"
        _current.value = CallSnapshot(
            screen = screenId(c.id), peer = peerOf(c, me),
            direction = if (outgoing) CallDirection.OUTGOING else CallDirection.INCOMING,
            mediaType = if (videoNow) MediaType.VIDEO else MediaType.AUDIO,
            phase = p, reason = reason, connectedAt = connectedAt?.let(::Date),
            // micUnavailable mutes the button as well: without a microphone unmuting is meaningless.
            muted = media.muted || media.micUnavailable.value,
            // Prefer the selected output; fall back to the system state, then to the media setting.
            speaker = outputsNow().second?.let { it.kind == AudioOutputKind.SPEAKER } ?: systemSpeaker ?: media.speaker,
            cameraOn = v.isVideo() && v.cameraOn, cameraFront = v.front,
            peerCamera = videoNow && peerCameraOn,
            cameraPaused = v.isVideo() && v.paused,
            peerCameraPaused = videoNow && peerCameraPaused,
            // The video offer is shown only on an accepted call.
            videoOffer = if (c.state == "accepted") videoOffer else null,
            videoDeclined = videoDeclined,
            heldAccepted = c.state == "accepted" && media.held,
            peerHeldAccepted = c.state == "accepted" && peerOnHold,
            audioProblem = if (c.state == "accepted") audioProblem else null,
            outputs = outputsNow().first,
            output = outputsNow().second,
            endDetail = if (p == CallPhase.ENDED) endDetailOf(c.endDetail) else null,
            micSilenced = c.state == "accepted" && media.micSilenced.value && !media.held,
            vpnHint = hint,
            vpnVideoHint = videoHint,
        )
        // Logs the audio route using the snapshot that was just published.
        logAudioRoute(c.id, p, _current.value!!)
        // On an accepted video call, report our camera state to the peer when it changed.
        if (c.state == "accepted" && c.mediaType == "video" && v.isVideo()) {
            // The report is compared with the last one sent, so sendCamera runs only when the call
            // id, the camera state or the pause state differs.
            val report = SentCamera(c.id, v.cameraOn, v.paused)
            if (sentCamera != report) sendCamera(report)
        }
        // Tell the UI when the ongoing call switches between audio and video.
        if (c.state == "accepted" && ongoingFor == c.id) {
            val o = ongoingVideo
            // A report goes out only when ongoingVideo already holds this call's id and its flag
            // differs. For example, (id, false) with videoNow true becomes (id, true) and ui is
            // told.
            if (o?.first == c.id && (o == null || o.second != videoNow)) {
                ongoingVideo = c.id to videoNow
                ui?.ongoingVideo(c.id, peerOf(c, me), videoNow)
            }
        }
        if (c.state == "accepted") reportSystemVideo(c, videoNow, v)
        // Keep the ended card briefly, then clear it unless another call took its place.
        if (p == CallPhase.ENDED) {
            clearJob?.cancel()
            // After 1800 ms the card is cleared only if the same call is still stored and still
            // ended. A newer call or a revived state is left alone.
            clearJob = scope.launch {
                delay(1800)
                if (call?.id == c.id && call?.state == "ended") {
                    call = null; connectedAt = null; _current.value = null
                }
            }
        }
    }

    // Only a foreign verdict for our phone counts; an unknown (null) verdict does not.
    private fun vpnHintCondition(p: CallPhase): Boolean {
        val s = media.vpnStatus.value
        // The verdict combines the phone taken from the VPN status with connForeign.
        val foreign = VpnVerdictRule.verdict(VpnVerdictRule.phoneOf(s.vpn), connForeign)
        return foreign == true &&
            (s.bypass == Bypass.IMPOSSIBLE || s.steer == Steer.FALLBACK) &&
            (p == CallPhase.CONNECTING || p == CallPhase.ACTIVE)
    }

    // The hint is shown after a debounce (vpnHintHoldMs), at most once per call.
    private fun vpnHintNow(c: CallInfo, p: CallPhase): Boolean {
        val condition = vpnHintCondition(p)
        // The dial hint owns this call and the hint was already shown: keep the state.
        if (vpnDialHintFor == c.id && vpnHintCall == c.id) return vpnHint
        // The hint is dropped when its condition fails or it belongs to another call. vpnHintCall
        // keeps its value, so the hint will not reappear for that call.
        if (vpnHint && (!condition || vpnHintCall != c.id)) {
            vpnHint = false
            vpnHideJob?.cancel()
            vpnHideJob = null
        }
        // A failing condition cancels the pending debounce, so a flicker during the hold restarts
        // the full wait.
        if (!condition || vpnHintCall == c.id) {
            vpnHoldJob?.cancel()
            vpnHoldJob = null
            return vpnHint
        }
        if (vpnHoldJob == null) {
            val callId = c.id
            vpnHoldJob = scope.launch {
                delay(vpnHintHoldMs)
                vpnHoldJob = null
                // After the wait, everything is checked again: the same call, not yet shown, and
                // the condition against the published phase. With no snapshot the phase counts as
                // ENDED, so the condition fails.
                val callNow = call ?: return@launch
                if (callNow.id != callId || vpnHintCall == callId) return@launch
                if (!vpnHintCondition(current?.phase ?: CallPhase.ENDED)) return@launch
                vpnHint = true
                vpnHintCall = callId
                // Log how long the VPN probe has been running.
                val probeStartedAt = media.vpnStatus.value.probeStartedAt
                val s = media.vpnStatus.value
                val fallback = s.steer == Steer.FALLBACK
                // The probe age is given in whole seconds, for example 2600 ms becomes 3.
                val cs = if (probeStartedAt == null) 0L
                else ((clock() - probeStartedAt) / 1000.0).roundToLong()
                val line = VpnProbeRule.hintLine(
                    VpnProbeRule.callTag(callId), cs,
                    if (fallback) s.bypass else Bypass.IMPOSSIBLE, fallback,
                )
                vpnHintLines.add(line)
                CoreLog.line(line)
                vpnHideJob = scope.launch { vpnHintHide(callId) }
                // A second refresh is needed so the snapshot picks up vpnHint = true.
                refresh()
            }
        }
        // While the debounce is pending, report the current state.
        return vpnHint
    }

    // One video hint per call while VpnVideoRule reports a limit and our camera is live.
    private fun vpnVideoHintNow(c: CallInfo, p: CallPhase): Boolean {
        // Same as in vpnHintNow.
        if (vpnDialHintFor == c.id && vpnVideoHintCall == c.id) return vpnVideoHint
        // Drop the hint on another call, on reconnect, on end, or once the limit is gone.
        if (vpnVideoHint && (vpnVideoHintCall != c.id || p == CallPhase.RECONNECTING ||
                p == CallPhase.ENDED || media.vpnVideoLimit.value == null)) {
            vpnVideoHint = false
            vpnVideoHideJob?.cancel()
            vpnVideoHideJob = null
        }
        // Once shown for a call, the video hint is never shown again for it, even after being
        // dropped.
        if (vpnVideoHintCall == c.id) return vpnVideoHint
        val limit = media.vpnVideoLimit.value ?: return vpnVideoHint
        val v = media.video.value
        // The hint appears only on an accepted call with a live, unpaused camera while CONNECTING
        // or ACTIVE.
        if (c.state == "accepted" && v.isVideo() && v.cameraOn && !v.paused &&
            (p == CallPhase.CONNECTING || p == CallPhase.ACTIVE)) {
            val callId = c.id
            vpnVideoHint = true
            vpnVideoHintCall = callId
            val f = VpnVideoRule.hintLine(VpnProbeRule.callTag(callId), limit)
            vpnVideoHintLines.add(f)
            CoreLog.line(f)
            // After vpnVideoHintShowMs the hint is hidden and the snapshot rebuilt, but only if
            // the stored call is still this one.
            vpnVideoHideJob = scope.launch {
                delay(vpnVideoHintShowMs)
                vpnVideoHideJob = null
                // Hide only if the hint still belongs to this call.
                if (vpnVideoHint && call?.id == callId) {
                    vpnVideoHint = false
                    refresh()
                }
            }
        }
        // Report the current state so that a refresh does not hide a shown hint.
        return vpnVideoHint
    }

}
