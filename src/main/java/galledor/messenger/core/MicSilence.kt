/*
 * Reduces a list of silenced flags to one answer. An empty list counts as not silenced.
 */
package galledor.messenger.core

object MicSilence {
    /**
     * true, если список не пуст и все его элементы — true.
     */
    fun bySystem(silenced: List<Boolean>): Boolean = silenced.isNotEmpty() && silenced.all { it }
}
