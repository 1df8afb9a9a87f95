/*
 * On each boolean emission, rechecks microphone permission only when the value is true, then
 * always redraws the call state.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.FlowCollector

internal class MicPermissionCollector(private val call: CoreCall) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Проверяю право на микрофон только при значении true.
        if (value) call.checkMicPermission()
        call.refresh()
    }
}
