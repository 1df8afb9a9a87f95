/*
 * Clock provider that returns wall-clock time in milliseconds since the Unix epoch.
 */
package galledor.messenger.core

internal object CurrentTimeMillis : (() -> Long) {
    override fun invoke(): Long = System.currentTimeMillis()
}
