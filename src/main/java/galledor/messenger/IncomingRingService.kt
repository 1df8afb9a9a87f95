/*
 * Keeps an incoming call alive as a phoneCall foreground service. `onStartCommand` tries the
 * CallStyle notification and then the plain one with `startForeground`. If both are refused, it
 * posts a notification without the service; otherwise it arms a timer that stops the service when
 * the call's timeout runs out. `release` and `stopIfIdle` end a call from outside. All
 * coordination goes through the companion's four call-id fields, which are read and changed on the
 * main thread by the service callbacks, the timer and the posted `stopIfIdle`.
 */
package galledor.messenger

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import galledor.messenger.core.CoreLog

/**
 * Служба переднего плана (`phoneCall`) на время входящего вызова: показывает уведомление
 * вызова как служба и останавливается по истечении срока или при снятии вызова.
 *
 * Состояние хранится в companion: [wantedFor] — чей входящий ещё активен; [startingFor] —
 * для чьего вызова служба ждёт [onStartCommand]; [foregroundFor] — чья служба уже в
 * foreground; [expiredFor] — чей вызов истёк по сроку, не будучи снятым.
 */
class IncomingRingService : Service() {

    /**
     * Main-thread handler, so the timeout runs on the same thread as the service callbacks that
     * change the companion fields.
     */
    private val main = Handler(Looper.getMainLooper())
    private var expire: Runnable? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent yields an empty id and no notifications, so both `startForeground`
        // attempts are skipped and the fallback path runs.
        val callId = intent?.getStringExtra("call_id").orEmpty()
        // Ожидаемый старт пришёл.
        if (startingFor == callId) startingFor = null
        val styled = intent?.let { notification(it, EXTRA_STYLED) }
        val plain = intent?.let { notification(it, EXTRA_PLAIN) }
        val timeoutMs = intent?.getLongExtra(EXTRA_TIMEOUT_MS, 0L) ?: 0L
        val fgType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        } else {
            0
        }
        // Сначала CallStyle-уведомление; если система его отвергла — обычное.
        val shown = listOf(styled to "CallStyle", plain to "обычное")
            .firstNotNullOfOrNull { (notification, label) ->
                notification ?: return@firstNotNullOfOrNull null
                try {
                    // The same notification id is used by `postPlain` and by the cancel in
                    // `release`.
                    ServiceCompat.startForeground(this, CallNotifier.ID_RING, notification, fgType)
                    label
                } catch (e: Exception) {
                    CoreLog.e(
                        TAG,
                        "служба входящего ${callId.take(8)}: startForeground ($label) отказан " +
                            "(${e.javaClass.simpleName}: ${e.message})",
                    )
                    // Returning null moves `firstNotNullOfOrNull` on to the plain notification; a
                    // null notification is skipped the same way.
                    null
                }
            }
        if (shown == null) {
            // Foreground не поднялся — показываем уведомление без службы, если вызов ещё активен.
            CoreLog.e(
                TAG,
                "служба входящего ${callId.take(8)} не запущена — уведомление без службы, " +
                    "в фоне система может заморозить приложение",
            )
            // The fallback notification is posted only while this call is still active, so a call
            // released during startup shows nothing.
            if (wantedFor == callId) postPlain(callId, styled, plain)
            // `stopSelf` with `startId` stops the service only if no newer start request has
            // arrived since.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        foregroundFor = callId
        CoreLog.i(
            TAG,
            "служба входящего ${callId.take(8)} запущена (phoneCall, уведомление $shown), срок ${timeoutMs / 1000} с",
        )
        if (wantedFor != callId) {
            // Вызов сняли, пока служба поднималась.
            CoreLog.i(TAG, "служба входящего ${callId.take(8)}: вызов уже снят — останавливаю")
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        // Cancels a timer left by an earlier start, so at most one timeout is pending.
        expire?.let(main::removeCallbacks)
        val runnable = Runnable {
            if (foregroundFor != callId) return@Runnable // служба уже не этого вызова
            // Only a call not yet released is recorded as expired; for an already released call
            // `expiredFor` stays unchanged.
            if (wantedFor == callId) {
                wantedFor = null
                expiredFor = callId
            }
            // Службу уже ждёт другой вызов — не останавливаем.
            if (startingFor != null) {
                CoreLog.i(
                    TAG,
                    "служба входящего ${callId.take(8)}: срок истёк, службу уже ждёт " +
                        "${startingFor!!.take(8)} — не останавливаю",
                )
                return@Runnable
            }
            CoreLog.i(TAG, "служба входящего ${callId.take(8)}: срок вызова истёк — останавливаю")
            // `stopSelfResult` stops only if `startId` is still the latest start, so a newer
            // `onStartCommand` keeps the service running.
            stopSelfResult(startId)
        }.also { expire = it }
        // Negative or missing timeouts become 0; e.g. with no extra the timer runs on the next
        // pass of the main loop.
        main.postDelayed(runnable, timeoutMs.coerceAtLeast(0L))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Показывает уведомление вызова без службы: сначала CallStyle, при отказе — обычное. */
    private fun postPlain(callId: String, styled: Notification?, plain: Notification?) {
        val nm = getSystemService(NotificationManager::class.java)
        // `listOfNotNull` keeps the order CallStyle, then plain; the first `notify` that does not
        // throw ends the method.
        for (notification in listOfNotNull(styled, plain)) {
            try {
                nm.notify(CallNotifier.ID_RING, notification)
                return
            } catch (e: RuntimeException) {
                CoreLog.e(
                    TAG,
                    "входящий ${callId.take(8)}: уведомление отвергнуто системой " +
                        "(${e.javaClass.simpleName}: ${e.message})",
                )
            }
        }
        CoreLog.e(TAG, "входящий ${callId.take(8)}: уведомление не показано ни службой, ни обычным")
    }

    override fun onDestroy() {
        // Removing the timer keeps a stale timeout from touching the companion fields after the
        // service is gone.
        expire?.let(main::removeCallbacks)
        expire = null
        // Clearing `foregroundFor` makes `stopIfIdle` and any later timer stop treating this
        // service as owned by the call.
        val id = foregroundFor
        foregroundFor = null
        CoreLog.i(TAG, "служба входящего остановлена" + if (id == null) "" else " (${id.take(8)})")
        super.onDestroy()
    }

    @Suppress("DEPRECATION") // вариант для API < 33
    private fun notification(intent: Intent, key: String): Notification? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(key, Notification::class.java)
        } else {
            intent.getParcelableExtra(key)
        }

    companion object {
        private const val TAG = "CALL"
        const val EXTRA_STYLED = "ring_styled"
        const val EXTRA_PLAIN = "ring_plain"
        const val EXTRA_TIMEOUT_MS = "ring_timeout_ms"

        /** Чей входящий ещё активен. */
        var wantedFor: String? = null

        /** Для чьего вызова служба ждёт старта; сбрасывает [onStartCommand]. */
        var startingFor: String? = null

        /** Чья служба уже в foreground. */
        var foregroundFor: String? = null

        /** Вызов, срок которого истёк до снятия. */
        var expiredFor: String? = null

        /**
         * Снимает вызов [callId], если он ещё активен: убирает уведомление и
         * останавливает службу через [stopIfIdle].
         */
        fun release(ctx: Context, callId: String) {
            // Only the currently active call can be released; calls for any other id return with
            // no effect.
            if (wantedFor != callId) return
            wantedFor = null
            ctx.getSystemService(NotificationManager::class.java).cancel(CallNotifier.ID_RING)
            // Posting defers the decision until work already queued on the main thread, such as a
            // pending `onStartCommand`, has run.
            Handler(Looper.getMainLooper()).post { stopIfIdle(ctx, callId) }
        }

        /**
         * Останавливает службу вызова [callId], если она больше никому не нужна.
         */
        internal fun stopIfIdle(ctx: Context, callId: String) {
            // Example: releasing call A while A is still starting gives wanted null and
            // `startingFor` A, so this only logs, and `onStartCommand` later stops itself. With
            // nothing starting and `foregroundFor` A, the service is stopped here. If call B is
            // wanted or starting, the service stays.
            val wanted = wantedFor
            when {
                // Служба ещё не дошла до foreground — остановится сама по результату onStartCommand.
                wanted == null && startingFor == callId -> CoreLog.i(
                    TAG,
                    "служба входящего ${callId.take(8)} ещё не стала службой переднего плана — остановится сама",
                )
                wanted == null && startingFor == null ->
                    if (foregroundFor == callId) {
                        // `stopService` stops regardless of pending start ids; `onDestroy` then
                        // clears the timer and `foregroundFor`.
                        ctx.stopService(Intent(ctx, IncomingRingService::class.java))
                        CoreLog.i(TAG, "служба входящего ${callId.take(8)}: вызов снят — останавливаю")
                    }
                else -> CoreLog.i(
                    TAG,
                    "служба входящего ${callId.take(8)}: вызов снят, но службу уже ждёт " +
                        "${(wantedFor ?: startingFor)!!.take(8)} — не останавливаю",
                )
            }
        }
    }
}
