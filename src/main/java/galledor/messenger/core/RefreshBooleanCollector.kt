/*
 * Redraws the call state on every boolean emission, whether the value is true or false.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshBooleanCollector(private val call: CoreCall) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Любое изменение — сразу перерисовка.
        call.refresh()
    }
}
