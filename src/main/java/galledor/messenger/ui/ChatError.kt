/*
 * Chat-level failures as one sealed exception hierarchy, so callers can match every case
 * exhaustively.
 */
package galledor.messenger.ui

// MARK: - Ошибки

/** Ошибки уровня чата. */
sealed class ChatError : Exception() {
    data object UnknownUser : ChatError()
    data object Offline : ChatError()
    data class TooLarge(val limitBytes: Int) : ChatError()
    data class AttachmentFailed(val reason: String) : ChatError()
}
