/*
 * Supplies the current thermal level and an optional subscription to level changes.
 */
package galledor.messenger.core

/**
 * Источник теплового состояния.
 *
 * [level] — текущий уровень (см. [ThermalLevel]). [listen] — подписка на смену уровня; возвращает
 * функцию отписки.
 */
internal interface ThermalSource {
    fun level(): String
    /**
     * The return type is nullable, so callers must handle a null result instead of an unsubscribe
     * function.
     */
    fun listen(onChange: (String) -> Unit): (() -> Unit)?
}
