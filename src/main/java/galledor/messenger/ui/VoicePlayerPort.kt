/*
 * A voice playback contract: callers issue play, pause, seek and rate commands and observe the
 * results through the playback StateFlow.
 */
package galledor.messenger.ui

import kotlinx.coroutines.flow.StateFlow

/** Контракт воспроизведения голосовых. */
interface VoicePlayerPort {
    val playback: StateFlow<VoicePlayback?>
    /** @return null, если воспроизведение реально началось; иначе — почему нет (не сигнал об ошибке). */
    fun play(messageId: String, attachmentId: String): VoicePlayRefusal?
    fun pause()
    /**
     * The target position is in milliseconds, like positionMs.
     */
    fun seek(toMs: Long)
    fun setRate(rate: VoiceRate)
    fun close()
}
