/*
 * Always returns null; its Nothing? result lets it serve any nullable provider.
 */
package galledor.messenger.core

/** Провайдер, всегда возвращающий `null`. */
internal object NullVoidProvider : (() -> Nothing?) {
    override fun invoke(): Nothing? = null
}
