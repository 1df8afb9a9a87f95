package galledor.messenger.ui

/** Direction in which audio is missing. */
enum class AudioProblem { NO_OUTGOING, NO_INCOMING }
