package galledor.messenger.core

/** Журнал окончаний звонка. */
object CallEndLog {
    /** Тег лога. */
    const val AREA = "CALLEND"

    /**
     * Причина от сервера: completed/rejected/cancelled — звонок закончил
     * собеседник, остальное — сервер.
     */
    fun serverSource(reason: String?): CallEndSource =
        when (reason) {
            "completed", "rejected", "cancelled" -> CallEndSource.PEER
            else -> CallEndSource.SERVER
        }

    /** Одна строка об окончании звонка, все поля всегда. */
    fun line(
        callTag: String,
        src: CallEndSource,
        reason: String?,
        prev: String,
        held: Boolean,
        peerHeld: Boolean,
        route: String,
        foreground: Boolean,
        last: String,
        why: String,
    ): String =
        "call=$callTag src=${src.code} reason=${reason ?: "-"} " +
            "prev=$prev held=${if (held) 1 else 0} peer_held=${if (peerHeld) 1 else 0} route=$route " +
            "app=${if (foreground) "fg" else "bg"} last=$last why=$why"
}
