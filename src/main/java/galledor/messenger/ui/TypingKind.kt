package galledor.messenger.ui

// MARK: - Chat room

enum class TypingKind { TYPING, RECORDING_VOICE }
