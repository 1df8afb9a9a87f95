/*
 * Whenever a false arrives from a flow, this asks the current position supplier for a feed place
 * and stores it as settled.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** На значении false запоминает текущее положение ленты как устоявшееся. */
internal class ChatSettledCollector(
    private val placeNow: State<(Boolean) -> FeedPlace?>,
    private val mem: FeedMemory,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // placeNow is read on every emission, so the latest supplier is used. A null place stores
        // nothing, and true emissions are ignored.
        if (!value) placeNow.value(false)?.let { mem.settled = it }
    }
}
