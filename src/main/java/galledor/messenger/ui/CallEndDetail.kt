package galledor.messenger.ui

/**
 * Подробность конца звонка: [PREVIOUS_CALL_ENDING] — прошлый звонок ещё не закрылся,
 * [MIC_DENIED] — нет разрешения на микрофон.
 */
enum class CallEndDetail { PREVIOUS_CALL_ENDING, MIC_DENIED }
