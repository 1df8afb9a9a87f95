package galledor.messenger.ui.screens

/** Why a call reply could not be handled. */
enum class CallReplyProblem { NO_DATA, SIGNED_OUT }
