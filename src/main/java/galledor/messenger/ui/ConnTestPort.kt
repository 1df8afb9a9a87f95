/*
 * Exposes the connection test as observable state plus start and cancel. A null result from start
 * means no refusal.
 */
package galledor.messenger.ui

import kotlinx.coroutines.flow.StateFlow

/** Тест доступности соединения: запуск, отмена и текущее состояние прогона. */
interface ConnTestPort {
    val state: StateFlow<ConnTestState>
    /** Запускает прогон; если он не стартовал, возвращает причину отказа. */
    fun start(): ConnTestRefusal?
    fun cancel()
}
