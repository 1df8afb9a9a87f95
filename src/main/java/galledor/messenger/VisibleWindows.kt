/*
 * Tracks how many app windows and reply windows are open, plus whether the process is in the
 * foreground, and folds these into the single visible flag. Callers report process start and stop
 * and each window start and stop, passing reply for reply windows. Every change goes through set,
 * so the onShown or onHidden callback fires only when visible actually flips.
 */
package galledor.messenger

import galledor.messenger.core.CoreLog

/**
 * Считает окна приложения и прозрачные окна фраз и решает, видно ли приложение.
 * Переходы видимости сообщает через [onShown] и [onHidden].
 *
 * Видимо = процесс на переднем плане и есть хотя бы одно своё окно. Окно фраз
 * само по себе приложение видимым не делает.
 */
class VisibleWindows(
    private val onShown: () -> Unit,
    private val onHidden: () -> Unit,
) {
    /**
     * This count and replyWindows are clamped at zero on stop, so an unmatched stop can never make
     * them negative.
     */
    private var appWindows = 0

    /** Процесс на переднем плане. */
    private var processStarted = false
    private var replyWindows = 0

    /** Текущая видимость приложения. */
    var visible = false
        private set

    fun processStarted() {
        processStarted = true
        // If no app window has been counted yet, nothing changes here; the app becomes visible
        // later through windowStarted(false).
        if (appWindows > 0) set(true, "окно приложения на экране")
    }

    fun processStopped() {
        processStarted = false
        set(false, "видимых окон нет")
    }

    fun windowStarted(reply: Boolean) {
        if (reply) {
            replyWindows++
            // Только окно фраз: приложение видимым НЕ считаем. Если приложение
            // УЖЕ на экране, фраза поверх него видимость не меняет.
            if (appWindows == 0) set(false, "открыто только окно фраз")
        } else {
            appWindows++
            if (processStarted) set(true, "окно приложения на экране")
        }
    }

    fun windowStopped(reply: Boolean, changingConfig: Boolean) {
        if (reply) {
            // A reply window closing never changes visibility, even if it was the last window
            // left.
            replyWindows = (replyWindows - 1).coerceAtLeast(0)
            return
        }
        appWindows = (appWindows - 1).coerceAtLeast(0)
        // Ушло последнее окно приложения, а окно фраз осталось: приложение
        // скрыто. Поворот (changingConfig) ухода не означает.
        if (appWindows == 0 && replyWindows > 0 && !changingConfig) {
            set(false, "поверх приложения — окно фраз")
        }
    }

    private fun set(v: Boolean, why: String) {
        // Repeated calls with the same value stop here, so two app windows starting in a row give
        // a single onShown.
        if (visible == v) return
        visible = v
        // В лог пишем только переходы, пока открыто окно фраз.
        if (replyWindows > 0) {
            CoreLog.i(
                "START",
                "приложение ${if (v) "на экране" else "не на экране"}: $why (окно фраз открыто)",
            )
        }
        (if (v) onShown else onHidden)()
    }
}
