/*
 * Timer for an incoming call that arrived by push. It sleeps until the invite's expiry by server
 * clock and removes itself from pushExpiry. If the call is still only shown as incoming, it
 * dismisses that call with reason no_answer.
 */
package galledor.messenger.core

import kotlinx.coroutines.delay

internal class ExpireAtTask(private val call: CoreCall, private val expiresAt: Long, private val callId: String) {
    /** Снимает входящий из push, если к сроку приглашения он так и не стал звонком. */
    suspend fun run() {
        // Past deadlines clamp to zero, so expiresAt 1000 with now 1200 gives no wait.
        val remaining = (expiresAt - call.serverClock.now()).coerceAtLeast(0)
        delay(remaining)
        call.pushExpiry.remove(callId) // таймер отработал — убираю его из карты
        if (call.call?.id == callId) return // это уже текущий звонок — снимать нечего
        val stillIncoming = call.shownIncoming == callId ||
            callId in call.systemIncoming
        if (!stillIncoming) return // уже снято другим путём
        CoreLog.i("CALL", "входящий ${call.short(callId)} из push: срок приглашения истёк, сервер его не прислал — снимаю")
        // A pending accept of this call is dropped and its job cancelled first.
        if (call.pendingAccept == callId) { call.pendingAccept = null; call.pendingAcceptJob?.cancel() }
        call.recent.mark(callId, RecentCalls.Kind.DISMISSED)
        call.clearUi(callId, "no_answer")
    }
}
