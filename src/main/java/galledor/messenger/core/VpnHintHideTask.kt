/*
 * After vpnHintShowMs, clears vpnHideJob, then hides the VPN hint and redraws, but only if the
 * hint still shows for the same call.
 */
package galledor.messenger.core

import kotlinx.coroutines.delay

internal class VpnHintHideTask(private val call: CoreCall, private val id: String) {
    suspend fun run() {
        delay(call.vpnHintShowMs)
        call.vpnHideJob = null
        // Подсказку прячу, только если звонок всё тот же.
        if (call.vpnHint && call.call?.id == id) { call.vpnHint = false; call.refresh() }
    }
}
