/*
 * Adapts the audio device module's three recording error callbacks into one string callback. Each
 * message gets a prefix naming the failure stage, and the Boolean returned by micError is ignored.
 */
package galledor.messenger.core

import org.webrtc.audio.JavaAudioDeviceModule

/** Ошибки записи микрофона из ADM передаются в [micError]. */
class MicErrorCallback(
    private val micError: (String) -> Boolean,
) : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordError(e: String) {
        micError("сбой записи: $e")
    }

    override fun onWebRtcAudioRecordInitError(e: String) {
        micError("запись не создана: $e")
    }

    /**
     * The start error code is placed before the message text.
     */
    override fun onWebRtcAudioRecordStartError(c: JavaAudioDeviceModule.AudioRecordStartErrorCode, e: String) {
        micError("запись не началась: $c $e")
    }
}
