/*
 * Handles Firebase Cloud Messaging callbacks and hands each push to MessengerApp on the main
 * thread, chosen by the push's data fields. The service thread is blocked with runBlocking until
 * the app's handler returns or a time limit runs out. That limit is 15 s for message pushes and 5
 * s for call pushes. A timeout is only logged and never retried. Call pushes also get delivery
 * diagnostics logged before they are handed over.
 */
package galledor.messenger

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.SystemClock
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import galledor.messenger.core.CoreLog

/**
 * FCM-сервис. Токен сразу передаётся приложению (MessengerApp.onPushToken).
 *
 * kind=message: просим приложение дотянуть сообщение по message_id
 * (MessengerApp.onPushMessage). Если не успели — сообщение придёт
 * при подключении.
 *
 * type=call.incoming: передаём данные push в MessengerApp.onPushCall.
 *
 * Прочие push пропускаются с записью в лог.
 */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Blocks the calling thread until the app's main-thread handler has taken the token; the
        // cast assumes the application class is MessengerApp.
        runBlocking(Dispatchers.Main) {
            (application as MessengerApp).onPushToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["kind"] == "message") {
            val messageId = data["message_id"]
            // A missing key and an empty string are both rejected, because nothing can be fetched
            // without an id.
            if (messageId.isNullOrEmpty()) {
                CoreLog.e("PUSH", "уведомление о сообщении без message_id — пропущено")
                return
            }
            val fromUserId = data["from_user_id"]
            // runBlocking keeps onMessageReceived from returning until the fetch ends, so the work
            // runs inside the callback; a null result is read as the 15 s limit running out.
            val fetched = runBlocking {
                // По таймауту сообщение дотянется при следующем подключении.
                withTimeoutOrNull(15_000) {
                    withContext(Dispatchers.Main) {
                        (application as MessengerApp).onPushMessage(messageId, fromUserId)
                    }
                }
            }
            if (fetched == null) {
                CoreLog.e(
                    "PUSH",
                    "уведомление ${messageId.take(8)}: не успели за 15 с — сообщение придёт при подключении",
                )
            }
        } else {
            // Reached for every kind other than message, including pushes with no kind, so type
            // alone decides whether the push is a call.
            if (data["type"] != "call.incoming") {
                CoreLog.e(
                    "PUSH",
                    "уведомление неизвестного вида (kind=${data["kind"]}, type=${data["type"]}) — пропущено",
                )
                return
            }
            val callId = data["call_id"]
            // The delivery line is logged before the handler runs, so it is recorded even if
            // handling later times out.
            CoreLog.i("PUSH", callPushLine(callId, message))
            CoreLog.i(
                "PUSH",
                "входящий ${callId?.take(8) ?: "без call_id"}, " +
                    "настройки телефона: ${IncomingEnv.line(this)}",
            )
            val handled = runBlocking {
                // The budget is shorter than for messages, so a stuck call handler releases the
                // service thread after 5 s.
                withTimeoutOrNull(5_000) {
                    withContext(Dispatchers.Main) {
                        (application as MessengerApp).onPushCall(data)
                    }
                }
            }
            if (handled == null) {
                CoreLog.e("PUSH", "push о звонке не обработан за 5 с")
            }
        }
    }

    /**
     * Строка для лога о доставленном push о звонке: сколько он шёл,
     * приоритет (фактический и запрошенный), сколько живёт процесс
     * и какова его важность.
     */
    private fun callPushLine(callId: String?, m: RemoteMessage): String {
        // A sentTime of 0 means the sender time is unknown and yields null, not a huge delay; for
        // example, sent at 1 000 000 and read at 1 000 350 gives 350 ms.
        val sentAgoMs = if (m.sentTime > 0) System.currentTimeMillis() - m.sentTime else null
        // Both values come from the uptime clock, so the result is the process age in
        // milliseconds, not counting deep sleep.
        val processAgoMs = SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis()
        val info = ActivityManager.RunningAppProcessInfo()
        // Fills info in place with this process's current state.
        ActivityManager.getMyMemoryState(info)
        return "push о входящем ${callId?.take(8) ?: "без call_id"}: шёл " +
            (sentAgoMs?.let { "$it мс" } ?: "нет данных (sentTime 0)") +
            ", приоритет ${priorityName(m.priority)} (запрошен ${priorityName(m.originalPriority)})" +
            ", процесс запущен $processAgoMs мс назад" +
            ", важность процесса ${importanceName(info.importance)} (${info.importance})"
    }

    /**
     * Any value other than high or normal is reported as unknown.
     */
    private fun priorityName(p: Int): String = when (p) {
        RemoteMessage.PRIORITY_HIGH -> "high"
        RemoteMessage.PRIORITY_NORMAL -> "normal"
        else -> "unknown"
    }

    /**
     * Lower importance numbers mean a more important process, so checks run from the smallest
     * threshold up and the first match wins; a value between VISIBLE and PERCEPTIBLE reports as
     * заметный.
     */
    private fun importanceName(i: Int): String = when {
        i <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "на экране"
        i <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "служба переднего плана"
        i <= RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "видимый"
        i <= RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "заметный"
        i <= RunningAppProcessInfo.IMPORTANCE_SERVICE -> "служба"
        i <= RunningAppProcessInfo.IMPORTANCE_CACHED -> "в кэше (фон)"
        else -> "уходящий"
    }
}
