/*
 * Tracks whether call audio flows by recording when the sent and received byte counters last grew.
 * sample is meant to be called periodically: it updates those times, exposes receivedGrew and
 * incomingSilent, and returns the current problem. note turns a change between two results into a
 * feed line. Hold restarts all tracking, and mute keeps the outgoing timer fresh.
 */
package galledor.messenger.core

import galledor.messenger.ui.AudioProblem

/**
 * Оценка «идёт ли звук в звонке» по росту счётчиков байт, исходящих и входящих: нет роста дольше
 * окна — признак проблемы. Удержание и выключенный микрофон оценку сбрасывают.
 */
class AudioFlow(private val windowMs: Long = 5_000) {
    /**
     * null means there is no baseline yet, so the first sample after reset only stores the
     * counter.
     */
    private var sent: Long? = null
    private var received: Long? = null
    /**
     * Times of the last growth, in the same units as now and windowMs.
     */
    private var sentAt = 0L
    private var receivedAt = 0L
    /** Входящие байты выросли в последнем замере. */
    var receivedGrew = false
        private set
    var incomingSilent = false
        private set
    private var wasHeld = false
    private var wasMuted = false

    fun reset(now: Long) {
        sent = null; received = null
        sentAt = now; receivedAt = now
        receivedGrew = false
        incomingSilent = false
    }

    /**
     * Признак проблемы со звуком по замеру; null — всё в порядке или звонок на удержании.
     */
    fun sample(now: Long, sentBytes: Long?, receivedBytes: Long?, micMuted: Boolean, held: Boolean): AudioProblem? {
        if (held) {
            // на удержании не оцениваем: счёт начинается заново
            reset(now); wasHeld = true; return null
        }
        if (wasHeld) { reset(now); wasHeld = false }   // и после снятия удержания — тоже с нуля
        // A missing counter reads as 0. So a null after a real value is not growth, while a later
        // positive value is.
        val out = sentBytes ?: 0L
        val inn = receivedBytes ?: 0L
        // первый замер после сброса только запоминает значения
        sent?.let { if (out > it) sentAt = now }
        sent = out
        receivedGrew = received?.let { inn > it } == true
        received?.let { if (inn > it) receivedAt = now }
        received = inn
        // выключенный микрофон — не пропажа исходящего звука
        if (micMuted) { sentAt = now; wasMuted = true }
        else if (wasMuted) { sentAt = now; wasMuted = false }
        // With windowMs 5000, last incoming growth at 10000 and now 15000, the gap 5000 >= 5000
        // marks incoming as silent.
        val selfHeard = now - receivedAt >= windowMs
        incomingSilent = selfHeard
        return when {
            // Outgoing silence wins: if both directions stall, only NO_OUTGOING is returned, while
            // incomingSilent still reports the incoming side.
            now - sentAt >= windowMs -> AudioProblem.NO_OUTGOING
            incomingSilent -> AudioProblem.NO_INCOMING
            else -> null
        }
    }

    companion object {
        /**
         * Текст о смене признака для ленты; null — признак не изменился.
         */
        fun note(
            prev: AudioProblem?,
            now: AudioProblem?,
            held: Boolean,
            micMuted: Boolean,
            windowSec: Long,
        ): String? = when {
            prev == now -> null
            now == AudioProblem.NO_OUTGOING -> "звук: наш звук не уходит $windowSec с (байты не растут) — звонок продолжается"
            now == AudioProblem.NO_INCOMING -> "звук: от собеседника не приходит звук $windowSec с (байты не растут) — звонок продолжается"
            // Reached when now is neither problem and differs from prev, which means a problem has
            // cleared. held and micMuted explain why it cleared.
            held -> "звук: признак снят — не оценивается: звонок на удержании"
            micMuted && prev == AudioProblem.NO_OUTGOING -> "звук: признак снят — не оценивается: свой микрофон выключен"
            else -> "звук: снова идёт"
        }
    }
}
