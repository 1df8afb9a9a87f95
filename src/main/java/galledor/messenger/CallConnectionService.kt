/*
 * Bridges the Android Telecom framework to the app's call logic: every incoming or outgoing
 * connection request, and every failed creation, goes to the application's telecomCalls with a
 * flag that is true for incoming and false for outgoing. Changes of call focus are only logged and
 * recorded in CallAudioTrail, where focus(true, ...) marks focus lost and focus(false, ...) marks
 * it regained.
 */
package galledor.messenger

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import galledor.messenger.core.CallAudioTrail
import galledor.messenger.core.CoreLog

/**
 * Входящие и исходящие через Telecom. Вся соединительная логика —
 * в [TelecomCalls] (в [MessengerApp]).
 */
class CallConnectionService : ConnectionService() {
    /**
     * This is a getter, not a stored value, so the application object is read again on each call;
     * the cast fails if the application is not MessengerApp.
     */
    private val calls get() = (applicationContext as MessengerApp).telecomCalls
    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection = calls.create(request, true)
    override fun onCreateOutgoingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection = calls.create(request, false)
    override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) {
        calls.createFailed(request, true)
    }

    override fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) {
        calls.createFailed(request, false)
    }

    override fun onConnectionServiceFocusLost() {
        super.onConnectionServiceFocusLost()
        CoreLog.i("CALL", "Telecom: фокус звонков ушёл к другому приложению")
        CallAudioTrail.focus(true, "telecom")
    }

    override fun onConnectionServiceFocusGained() {
        super.onConnectionServiceFocusGained()
        CoreLog.i("CALL", "Telecom: фокус звонков у нашего приложения")
        CallAudioTrail.focus(false, "telecom")
    }
}
