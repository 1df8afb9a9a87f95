/*
 * A snapshot of voice-message playback, with its position and duration given in milliseconds.
 */
package galledor.messenger.ui

data class VoicePlayback(
    val messageId: String, val attachmentId: String, val conversationId: String,
    val fromMe: Boolean, val durationMs: Long, val positionMs: Long,
    val isPlaying: Boolean, val rate: VoiceRate,
)
