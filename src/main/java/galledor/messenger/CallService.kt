/*
 * Keeps a call in progress alive as a phoneCall foreground service that shows the ongoing-call
 * notification. CallNotifier starts it with the call id, peer name and video flag (a new start
 * command with another video flag rebuilds the notification), replaces the notification on hold
 * and stops it when the call ends. Coordination goes through the companion's call-id fields, read
 * and changed on the main thread.
 */
package galledor.messenger

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import galledor.messenger.core.CoreLog

/**
 * Служба переднего плана (`phoneCall`) на время разговора с уведомлением «идёт звонок».
 *
 * В companion: [wantedFor] — чей разговор ещё идёт; [startingFor] — для чьего разговора служба
 * ждёт [onStartCommand]; [foregroundFor] — чья служба уже в foreground; [heldFor] — чей разговор
 * на удержании.
 */
class CallService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val callId = intent?.getStringExtra(CallNotifier.EXTRA_CALL_ID).orEmpty()
        val name = intent?.getStringExtra(CallNotifier.EXTRA_PEER_NAME).orEmpty()
        val video = intent?.getBooleanExtra(CallNotifier.EXTRA_VIDEO, false) ?: false
        if (startingFor == callId) startingFor = null
        val fgType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        } else {
            0
        }
        try {
            ServiceCompat.startForeground(this, CallNotifier.ID_ONGOING,
                CallNotifier.ongoingNotification(this, callId, name, video, heldFor == callId), fgType)
        } catch (e: Exception) {
            CoreLog.e(TAG, "служба звонка ${callId.take(8)}: startForeground отказан " +
                "(${e.javaClass.simpleName}: ${e.message}) — разговор идёт без службы")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        foregroundFor = callId
        CoreLog.i(TAG, "служба звонка ${callId.take(8)} запущена (phoneCall, " +
            (if (video) "видео" else "голос") + ")")
        if (wantedFor != callId) {
            // Разговор кончился, пока служба поднималась.
            CoreLog.i(TAG, "служба звонка ${callId.take(8)}: разговор уже закончен — останавливаю")
            stopSelfResult(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        val id = foregroundFor
        foregroundFor = null
        if (heldFor == id) heldFor = null
        CoreLog.i(TAG, "служба звонка остановлена" + if (id == null) "" else " (${id.take(8)})")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CALL"

        /** Чей разговор ещё идёт. */
        var wantedFor: String? = null

        /** Для чьего разговора служба ждёт старта; сбрасывает [onStartCommand]. */
        var startingFor: String? = null

        /** Чья служба уже в foreground. */
        var foregroundFor: String? = null

        /** Чей разговор на удержании — уведомление с кнопкой «Вернуться к разговору». */
        var heldFor: String? = null
    }
}
