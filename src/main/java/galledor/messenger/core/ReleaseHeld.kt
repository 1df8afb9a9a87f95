/*
 * The local released flag is set only after net.release returns without throwing, so a failed call
 * leaves the attachment unreleased.
 */
package galledor.messenger.core

import java.util.concurrent.CancellationException

/**
 * Подтверждает серверу скачивание вложения и помечает его у себя как отпущенное.
 * При ошибке только пишет в лог: подтверждение повторится при подключении.
 */
internal suspend fun CoreChat.releaseHeld(net: AttachmentNet, attId: String, messageId: String) {
	try {
		net.release(attId)
		// Файл на сервере удалён — отмечаем вложение как отпущенное.
		setAtt(messageId, attId) { it.copy(released = true) }
		CoreLog.i("ATT", "«скачал» ${short(attId)} принято — файл на сервере удалён")
	} catch (e: CancellationException) {
		// Cancellation is rethrown so the coroutine stops rather than being logged as a failed
		// confirmation.
		throw e
	} catch (e: Exception) {
		CoreLog.e("ATT", "ОШИБКА подтверждения скачивания ${short(attId)}: ${e.javaClass.simpleName} ${e.message} — повторю при подключении")
	}
}
