/*
 * Treats a null emission as a lost connection: if a call.create still awaits the server's reply,
 * it logs this and passes that pending request to hurryReconnect. Non-null values do nothing.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.FlowCollector

internal class PendingCreateCollector(private val call: CoreCall) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Связь пропала (null), а call.create ещё без ответа — повторяю его после входа.
        if (value == null) {
            val c = call.pendingCreate
            if (c != null) {
                CoreLog.i("CALL", "call.create ${call.short(c.eventId)}: связь потеряна до ответа сервера — повторю после входа с тем же event_id")
                call.hurryReconnect(c)
            }
        }
    }
}
