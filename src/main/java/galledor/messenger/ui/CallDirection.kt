package galledor.messenger.ui

/** Направление звонка: входящий или исходящий. */
enum class CallDirection { INCOMING, OUTGOING }
