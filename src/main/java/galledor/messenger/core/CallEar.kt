/*
 * Keeps the proximity sensor on while a call is in one of the listed phases and shows no camera,
 * and off otherwise. update works out the wanted state from each snapshot and acts only when it
 * changes. onNear then turns the screen off or back on for each sensor reading.
 */
package galledor.messenger.core

import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.MediaType

/**
 * Гасит экран у уха во время звонка по датчику приближения. На видеозвонке
 * с включённой камерой не включается.
 */
internal class CallEar(
    private val ear: EarPort,
) {
    var armed = false
        private set
    /**
     * Set only when listen succeeded, so turning off unsubscribes only a subscription that exists.
     */
    private var listening = false

    fun update(s: CallSnapshot?) {
        val now = s != null && s.phase in PHASES && !video(s)
        // Repeated snapshots with the same outcome do nothing, so the sensor is not subscribed
        // again.
        if (now == armed) return
        armed = now
        if (now) {
            if (ear.listen { onNear(it) }) {
                listening = true
                CoreLog.i("SCREEN", "proximity on")
            } else {
                // Датчика нет или подписка не удалась.
                CoreLog.e("SCREEN", "proximity: датчика приближения нет или подписка не удалась — у уха экран не погаснет")
            }
        } else {
            if (listening) {
                ear.listen(null)
                listening = false
                CoreLog.i("SCREEN", "proximity off")
            }
            // On disarm the screen is always turned back on, even when subscribing had failed.
            ear.screenOff(false)
        }
    }

    private fun onNear(near: Boolean) {
        // Звонок мог кончиться, пока шло событие.
        if (!armed) return
        ear.screenOff(near)
    }

    companion object {
        private val PHASES =
            setOf(
                CallPhase.INCOMING,
                CallPhase.OUTGOING,
                CallPhase.CONNECTING,
                CallPhase.ACTIVE,
                CallPhase.RECONNECTING,
            )

        /** Видеозвонок, где показывается чья-то камера. */
        fun video(s: CallSnapshot): Boolean =
            s.mediaType == MediaType.VIDEO && (s.cameraOn || s.cameraPaused || s.peerCameraOn)
    }
}
