/*
 * Redraws the call state on every VPN video limit emission without inspecting the limit value.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.FlowCollector

internal class VpnVideoLimitCollector(private val call: CoreCall) : FlowCollector<VpnVideoLimit?> {
    override suspend fun emit(value: VpnVideoLimit?) {
        // Ограничение видео под VPN изменилось — только перерисовка.
        call.refresh()
    }
}
