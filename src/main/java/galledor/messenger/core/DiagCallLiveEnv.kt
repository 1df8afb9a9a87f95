/*
 * Implements the diagnostic call environment on top of the running call core and WebRTC media. The
 * call is found lazily: ours() accepts the current call only when we are its caller and the target
 * is its callee, then pins its id, and later state reads check against that id. A hang-up
 * requested before the call exists starts a background poll that ends the call once it appears. A
 * create failure reported by the call core stops that poll, and close() drops the failure
 * callback.
 */
package galledor.messenger.core

import android.content.Context
import android.os.SystemClock

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

import galledor.messenger.ui.MediaType

class DiagCallLiveEnv(
    private val scope: CoroutineScope,
    private val call: CoreCall,
    private val media: WebRtcMedia,
    private val target: String,
    private val myId: () -> String?,
    private val ctx: Context
) : DiagCallEnvironment {

    /**
     * Set from the first matching call that ours() sees; null until then and never reset
     * afterwards.
     */
    private var callId: String? = null

    override var createFailure: String? = null
        private set

    /**
     * Stops repeated early hang-ups from launching more than one polling job.
     */
    private var hangUpPending = false

    override val appVersion: String get() = "0.8.28"

    override val nowMs: Long get() = SystemClock.elapsedRealtime()

    override suspend fun sleep(ms: Long) {
        delay(ms)
    }

    /**
     * Once an id is pinned, a later call between the same peers with a different id yields null
     * instead of replacing the pin.
     */
    private fun ours(): CallInfo? {
        val c = call.callNow ?: return null
        if (c.callerId != myId() || c.calleeId != target) return null
        if (callId == null) callId = c.id
        return if (c.id == callId) c else null
    }

    override fun placeCall(video: Boolean) {
        // Registered before the call is started, so a failure code reported for this start lands
        // in createFailure.
        call.onCreateFailed = { code -> createFailure = code }
        call.startDiag(target, if (video) MediaType.VIDEO else MediaType.AUDIO)
    }

    override fun hangUp() {
        val c = ours()
        when {
            // With no call yet, the hang-up is deferred only if creation has not failed and no
            // poll is running. A call in any state other than invited or accepted is left alone.
            c == null -> if (createFailure == null && !hangUpPending) { hangUpPending = true; closeWhenCreated() }
            c.state == "invited" || c.state == "accepted" -> call.end()
        }
    }

    // Polls for up to 70 s until the server-side call appears, then ends it.
    private fun closeWhenCreated() {
        scope.launch {
            // 140 tries spaced 500 ms apart give 140 × 500 = 70 000 ms.
            repeat(140) {
                ours()?.let {
                    if (it.state == "invited" || it.state == "accepted") call.end()
                    return@launch
                }
                // A reported create failure means no call will appear, so polling stops early.
                if (createFailure != null) return@launch
                delay(500)
            }
            CoreLog.e(
                "DIAG",
                "диагностический звонок: отменён до создания, а вызов от сервера за 70 с не пришёл — закрывать нечего"
            )
        }
    }

    /**
     * Until a call id is pinned, the tag comes out as "?".
     */
    override val callTag: String get() = DiagCallLog.callTag(callId ?: "")

    override val callAccepted: Boolean get() = ours()?.state == "accepted"

    override val callEnded: DiagCallEnded?
        get() {
            // With no pinned id, this calls ours() once to try to pin it. If there is still no id,
            // the call has not started, so it is not reported as ended.
            val id = callId ?: run {
                ours()
                callId ?: return null
            }
            val c = call.callNow
            // Once an id is pinned, a missing or different current call counts as ended with an
            // unknown reason.
            return if (c == null || c.id != id) {
                DiagCallEnded(null)
            } else if (c.state == "ended") {
                DiagCallEnded(c.reason, c.detail)
            } else {
                null
            }
        }

    override val mediaConnected: Boolean get() = media.state.value == MediaState.ACTIVE

    override val iceServers: List<JSONObject> get() = call.callIceServers

    override val iceConnected: Boolean get() = media.iceConnectedNow

    override val negotiatedGeneration: Int get() = media.negotiatedGeneration

    override fun switchPath(path: DiagPath?): Int? = media.diagSwitch(path)

    override fun abortSwitch() = media.diagAbortSwitch()

    /**
     * Waits at most 2 s for the media callback, and a timeout yields null. The isActive check
     * ignores a callback that arrives after cancellation.
     */
    override suspend fun sample(): DiagSample? = withTimeoutOrNull(2_000) {
        suspendCancellableCoroutine<DiagSample?> { k ->
            media.diagSample { s -> if (k.isActive) k.resume(s) }
        }
    }

    override val vpn: String get() = SystemNet.vpn(ctx)

    override val net: String? get() = SystemNet.net(ctx)

    override fun log(line: String) = CoreLog.line(line)

    override fun note(text: String) = CoreLog.i("DIAG", text)

    override fun close() { call.onCreateFailed = null }
}
