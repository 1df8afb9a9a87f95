package galledor.messenger.ui

/** Индикатор качества звонка. */
enum class CallQuality { GOOD, WEAK, BAD }
