package galledor.messenger.core

/**
 * Сессия выполнения прогона conn-теста.
 */
interface ConnTestLooping {
    /** Выполнить прогон и вернуть его результат. */
    suspend fun run(): ConnTestOutput

    /** Прервать прогон. */
    fun abort()
}
