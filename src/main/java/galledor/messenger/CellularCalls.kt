/*
 * Watches the phone's own (cellular) calls when Telecom is not available and reports each change
 * of their state as a ForeignCall on the main thread: TelephonyCallback from API 31, the
 * PhoneStateListener before it. Without TelephonyManager or without the right to listen, nothing
 * is reported and the reason is logged.
 */
package galledor.messenger

import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import galledor.messenger.core.CoreLog
import galledor.messenger.core.ForeignCall

/** Обычные звонки телефона — для удержания нашего звонка, когда телекома нет. */
class CellularCalls(private val ctx: Context, private val onChange: (ForeignCall) -> Unit) {

    fun start() {
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        if (tm == null) {
            CoreLog.e("CALL", "обычные звонки: нет TelephonyManager — чужие звонки не отслеживаются")
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                tm.registerTelephonyCallback(ctx.mainExecutor,
                    object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                        override fun onCallStateChanged(state: Int) = report(state)
                    })
            } else {
                @Suppress("DEPRECATION")
                tm.listen(object : PhoneStateListener() {
                    @Deprecated("API < 31")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) = report(state)
                }, PhoneStateListener.LISTEN_CALL_STATE)
            }
        } catch (e: SecurityException) {
            CoreLog.e("CALL", "обычные звонки: слушать состояние не разрешено (${e.message}) — чужие звонки не отслеживаются")
        }
    }

    private fun report(state: Int) {
        val s = when (state) {
            TelephonyManager.CALL_STATE_RINGING -> ForeignCall.RINGING
            TelephonyManager.CALL_STATE_OFFHOOK -> ForeignCall.OFFHOOK
            else -> ForeignCall.IDLE
        }
        CoreLog.i("CALL", "обычный звонок на телефоне: ${s.name}")
        onChange(s)
    }
}
