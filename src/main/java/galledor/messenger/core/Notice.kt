/*
 * The four outcomes of the notification decision. Banner also records whether a short in-app sound
 * plays with it.
 */
package galledor.messenger.core

sealed interface Notice {
    data object None : Notice          // ничего не показываем
    data object System : Notice        // обычное уведомление со звуком
    data object Chime : Notice         // без окна — только короткий звук
    data class Banner(val chime: Boolean) : Notice // окно сверху (+ опц. звук внутри)
}
