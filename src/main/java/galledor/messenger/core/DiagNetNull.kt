/*
 * Default diagNet provider that always returns null, meaning there is no network data.
 */
package galledor.messenger.core

/** Заглушка diagNet по умолчанию: данных нет. */
private object DiagNetNull : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
