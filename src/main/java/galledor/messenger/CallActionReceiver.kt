/*
 * Handles the buttons on the call notification. Each broadcast must carry a call_id extra, and its
 * action decides whether the call core ends the call, rejects it once ready, or resumes it for the
 * user.
 */
package galledor.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import galledor.messenger.core.CoreLog

/**
 * Кнопки «Завершить», «Отклонить» и «Вернуться к разговору» в уведомлении звонка.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val app = ctx.applicationContext as MessengerApp
        // Without the extra, the receiver only logs an error and takes no action.
        val callId = intent.getStringExtra("call_id") ?: run {
            CoreLog.e("CALL", "действие звонка без call_id — пропуск")
            return
        }
        when (intent.action) {
            "galledor.messenger.CALL_HANGUP" -> {
                // Only the first eight characters of the id are logged.
                CoreLog.i("CALL", "«Завершить» в уведомлении ${callId.take(8)}")
                // end() is called without the callId, unlike the other two actions.
                app.callCore.end()
            }
            // Отклонение без UI: ждёт готовности, а не молчит.
            "galledor.messenger.CALL_DECLINE" -> {
                CoreLog.i("CALL", "«Отклонить» в уведомлении ${callId.take(8)}")
                app.callCore.rejectWhenReady(callId)
            }
            "galledor.messenger.CALL_RESUME" -> {
                CoreLog.i("CALL", "«Вернуться к разговору» в уведомлении ${callId.take(8)}")
                app.callCore.resumeByUser(callId)
            }
            else -> CoreLog.e("CALL", "неизвестное действие звонка ${intent.action}")
        }
    }
}
