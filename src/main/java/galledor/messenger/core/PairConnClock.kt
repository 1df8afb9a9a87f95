/*
 * Measures milliseconds since a pair connected, tied to a generation number. connected() records
 * the time once per generation, and sinceMs() gives a value only for that same generation.
 */
package galledor.messenger.core

/**
 * Время с момента соединения пары в пределах одной генерации.
 * [now] — момент наблюдения, передаётся вызывающим.
 */
class PairConnClock {
    private var gen = 0
    private var at = 0L // 0 = соединения ещё не было

    /** Сброс часов. */
    fun reset() {
        gen = 0
        at = 0L
    }

    /** Запоминает момент соединения; повторный вызов в той же генерации ничего
     * не меняет, другая генерация перезапускает отсчёт. */
    fun connected(g: Int, now: Long) {
        // For example, connected(2, 1000) followed by connected(2, 1500) keeps at at 1000, while
        // connected(3, 1500) restarts the clock at 1500 for generation 3.
        if (at != 0L && g == gen) return
        gen = g
        at = now
    }

    /** Миллисекунды с соединения; null = часов для этой генерации нет. */
    fun sinceMs(g: Int, now: Long): Long? =
        at.takeIf { it != 0L && g == gen }?.let { now - it }
}
