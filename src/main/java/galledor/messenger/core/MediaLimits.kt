/*
 * Pure decisions for a lost or failed media connection. Both depend on whether a conversation
 * already took place.
 */
package galledor.messenger.core

object MediaLimits {
    /**
     * Сколько ждать восстановления после потери связи: 20 с, если разговор уже
     * был и восстановление разрешено, иначе null — не ждать.
     */
    fun lossGiveUpMs(talked: Boolean, allowed: Boolean): Long? =
        if (talked && allowed) CallTuning.GIVE_UP_MS else null

    /**
     * Сдаваться ли при неудаче подключения: да, если разговора ещё не было.
     */
    fun connectGiveUp(talked: Boolean): Boolean = !talked
}
