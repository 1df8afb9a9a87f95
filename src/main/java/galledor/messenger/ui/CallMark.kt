package galledor.messenger.ui

/** Отметка звонка: идентификатор, тип медиа и, если есть, причина завершения. */
data class CallMark(
    val callId: String,
    val mediaType: MediaType,
    /** null — причины завершения нет. */
    val reason: CallEndReason? = null,
)
