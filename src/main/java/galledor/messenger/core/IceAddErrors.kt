/*
 * Counts failed ICE candidate additions and keeps each formatted line, from any thread.
 */
package galledor.messenger.core

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * Ошибки `addIceCandidate`: счётчик и строки для вывода.
 */
class IceAddErrors {
    private val errors = AtomicInteger(0)
    private val errorLog = Collections.synchronizedList(mutableListOf<String>())

    val count: Int get() = errors.get()
    /**
     * The copy is taken under the list's own lock, so callers can iterate it while other threads
     * add lines.
     */
    fun lines(): List<String> = synchronized(errorLog) { errorLog.toList() }

    fun fail(generation: Int, type: String, error: String?, fromQueue: Boolean): String {
        // The count goes up before the line is built, so the first failure's line carries the
        // number 1.
        val line = RemoteIceQueue.addErrorLine(
            generation,
            type,
            error,
            errors.incrementAndGet(),
            fromQueue,
        )
        errorLog.add(line)
        return line
    }
}
