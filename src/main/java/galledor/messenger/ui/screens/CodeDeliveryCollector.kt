/*
 * Collects code-delivery updates into a Compose state so the screen recomposes with the latest
 * one, and records each update in the diagnostics log.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import galledor.messenger.ui.CodeDelivery
import galledor.messenger.ui.Diagnostics

// Stores each code delivery and logs its kind.
internal class CodeDeliveryCollector(private val deliveryState: MutableState<CodeDelivery>) : FlowCollector<CodeDelivery> {
    override suspend fun emit(delivery: CodeDelivery) {
        deliveryState.value = delivery
        // Only the runtime class's simple name is logged, never the delivery object's contents.
        Diagnostics.log("auth.delivery", delivery::class.java.simpleName)
    }
}
