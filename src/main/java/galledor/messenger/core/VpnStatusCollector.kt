/*
 * Redraws the call state on every VPN status emission without reading the status itself.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.FlowCollector

internal class VpnStatusCollector(private val call: CoreCall) : FlowCollector<VpnStatus> {
    override suspend fun emit(value: VpnStatus) {
        // Статус VPN изменился — только перерисовка.
        call.refresh()
    }
}
