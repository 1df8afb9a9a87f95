/*
 * Contract for the core call log. Callers observe records as a flow and can wipe it with clear.
 * Implementers may override the default bodies for marking missed calls seen and for deleting by
 * id.
 */
package galledor.messenger.ui

import kotlinx.coroutines.flow.Flow

/**
 * Журнал звонков ядра: поток записей и очистка.
 */
interface CallHistoryPort {
    val records: Flow<List<CallRecord>>
    fun clear()

    /** Пропущенные звонки просмотрены. Ядро не умеет — no-op. */
    fun missedCallsSeen() {}

    /**
     * Точечное удаление записей журнала. Ядро не умеет — только запись в диагностику.
     */
    fun delete(callIds: List<String>) {
        // Only the number of requested ids is logged, not the ids themselves.
        Diagnostics.log("calls.delete", "not supported by core: ${callIds.size} records")
    }
}
