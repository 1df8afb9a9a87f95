/*
 * Decides how the previous session ended from three things: whether it was still marked alive,
 * whether a call was active, and whether the version changed. The checks run in a fixed order.
 */
package galledor.messenger.ui

// правила вердикта о том, как завершилась прошлая сессия.
object SessionRules {

    // что произошло с прошлой сессией. CLEAN — сессия не осталась помеченной живой.
    //   AFTER_UPDATE — версия сменилась с прошлого запуска. DIED — сессия оборвалась на той же
    //   версии. DIED_IN_CALL — то же, но во время звонка.
    enum class Kind { CLEAN, DIED, DIED_IN_CALL, AFTER_UPDATE }

    data class Verdict(val kind: Kind, val text: String? = null) {
        /**
         * AFTER_UPDATE does not count as a crash even though the session was left alive.
         */
        val isCrash: Boolean
            get() = kind == Kind.DIED || kind == Kind.DIED_IN_CALL
    }

    /**
     * A version change outranks a call, so a session that died in a call right after an update
     * gives AFTER_UPDATE. A null lastVersion always counts as a change.
     */
    fun verdict(wasAlive: Boolean, wasInCall: Boolean, lastVersion: String?, currentVersion: String): Verdict {
        if (!wasAlive) return Verdict(Kind.CLEAN)
        if (lastVersion != currentVersion)
            return Verdict(Kind.AFTER_UPDATE, "после обновления (было ${lastVersion ?: "неизвестно"}, стало $currentVersion)")
        if (wasInCall) {
            return Verdict(Kind.DIED_IN_CALL, "прошлая сессия завершилась аварийно во время звонка")
        }
        return Verdict(Kind.DIED, "прошлая сессия завершилась без штатного выхода")
    }
}
