/*
 * Supplies voice items by message and attachment, the next unlistened item, peer names and
 * on-screen state, and marks items listened.
 */
package galledor.messenger.core

/** Источник голосовых сообщений. */
interface VoiceSource {
    fun voiceItem(messageId: String, attachmentId: String): CoreChat.VoiceItem?
    fun nextUnlistenedVoice(after: String): CoreChat.VoiceItem?
    fun peerName(peer: String): String?
    fun chatOnScreen(peer: String): Boolean
    fun markListened(messageId: String, attachmentId: String)
}
