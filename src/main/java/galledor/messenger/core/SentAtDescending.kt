/*
 * Orders stored messages newest first by comparing sentAt with the arguments swapped.
 */
package galledor.messenger.core

/** Сортировка сообщений по sentAt по убыванию. */
class SentAtDescending : Comparator<StoredMessage> {
	override fun compare(a: StoredMessage, b: StoredMessage): Int = b.sentAt.compareTo(a.sentAt)
}
