/*
 * Contract for the core call engine. current gives the latest CallSnapshot at once, and updates
 * streams later changes. The control methods act on the ongoing call, and the two view methods
 * supply Android Views for local and remote video. Optional features have default bodies that only
 * write a Diagnostics entry, so an implementation that skips them still compiles and those calls
 * do nothing else.
 */
package galledor.messenger.ui

import android.view.View
import kotlinx.coroutines.flow.Flow

/**
 * Движок звонков ядра: состояние текущего звонка, управление звонком и видеопредставления.
 * Необязательные возможности по умолчанию не поддерживаются и только пишут в диагностику.
 */
interface CallPort {
    val updates: Flow<CallSnapshot?>
    val current: CallSnapshot?
    fun start(toUserId: String, media: MediaType)
    fun accept()
    fun reject()
    fun end()
    fun cancel()
    fun setMicMuted(muted: Boolean)
    fun setCamera(on: Boolean)
    fun setSpeaker(on: Boolean)
    fun switchCamera()
    fun localVideoView(): View?
    fun remoteVideoView(): View?

    /**
     * Перейти на видео. Ядро не умеет — только запись в диагностику.
     */
    fun requestVideo() {
        Diagnostics.log("call.requestVideo", "not supported by core")
    }

    /**
     * Only the accept flag reaches the log.
     */
    fun answerVideo(accept: Boolean) {
        Diagnostics.log("call.answerVideo", "not supported by core; accept=$accept")
    }

    fun setAudioOutput(id: String) {
        Diagnostics.log("call.setAudioOutput", "not supported by core")
    }

    fun switchToAudio() {
        Diagnostics.log("call.switchToAudio", "not supported by core")
    }

    fun resumeCall(callId: String) {
        Diagnostics.log("call.resumeCall", "not supported by core")
    }

    /** Доступны ли звонки; по умолчанию да. */
    val available: Boolean get() = true
}
