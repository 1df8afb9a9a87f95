package galledor.messenger.ui

/** Фаза звонка. */
enum class CallPhase { OUTGOING, INCOMING, CONNECTING, ACTIVE, RECONNECTING, ENDED }
