/*
 * After a 1.5 s delay, and only if a user is still logged in, closes calls the server no longer
 * knows and then resolves the held invite; the reconciling flag is cleared on every exit.
 */
package galledor.messenger.core

import kotlinx.coroutines.delay

internal class ReconcileTask(private val call: CoreCall) {
    /** Через 1,5 с сверяет звонки с сервером, если пользователь ещё вошёл. */
    suspend fun run() {
        try {
            delay(1500)
            if (call.link.userId.value == null) return // разлогинились — сверять нечего
            call.closeCallsUnknownToServer()
            call.resolveHeldInvite()
        } finally {
            // Флаг снимается при любом исходе, в том числе при отмене.
            call.reconciling = false
        }
    }
}
