/*
 * Contract for posting, chiming and clearing message notifications, keyed by a peer string.
 */
package galledor.messenger.core

interface MessageNotifier {
    /** Показать уведомление о сообщении [peer]. [quiet]=true — без звука. */
    fun show(peer: String, title: String, text: String, quiet: Boolean)

    /** Короткий разовый сигнал. */
    fun chime()

    /** Убрать уведомления о [peer]. */
    fun clear(peer: String)

    /** Убрать уведомления обо всех чатах разом. */
    fun clearAll()

    companion object {
        /** Ключ, когда пир не определён. */
        const val UNKNOWN_PEER = "unknown"
    }
}
