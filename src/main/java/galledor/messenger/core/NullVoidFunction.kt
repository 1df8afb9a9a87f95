/*
 * Supplies a shared function object whose every call yields null.
 */
package galledor.messenger.core

/**
 * A stateless no-argument function that always returns null.
 */
internal object NullVoidFunction : () -> Void? {
    override fun invoke(): Void? = null
}
