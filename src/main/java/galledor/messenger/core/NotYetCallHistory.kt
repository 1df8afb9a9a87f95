/*
 * Supplies a CallHistoryPort whose records emit one empty list and complete; clear only calls
 * notYet with "A4".
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import galledor.messenger.ui.CallHistoryPort
import galledor.messenger.ui.CallRecord

/** CallHistoryPort: истории звонков нет — список пуст. */
internal class NotYetCallHistory : CallHistoryPort {
    override val records: Flow<List<CallRecord>> = flowOf(emptyList())
    override fun clear() = notYet("очистить историю звонков", "A4")
}
