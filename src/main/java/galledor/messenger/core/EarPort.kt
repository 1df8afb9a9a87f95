/*
 * Abstracts the proximity sensor together with headphone detection and screen switching.
 */
package galledor.messenger.core

/** Порт датчика приближения (датчик уха). */
interface EarPort {
    /** [onNear] — коллбек приближения (true=near); null — отписаться. */
    fun listen(onNear: ((Boolean) -> Unit)?): Boolean
    fun headphones(): Boolean
    fun screenOff(on: Boolean)
}
