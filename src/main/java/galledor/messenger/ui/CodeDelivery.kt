package galledor.messenger.ui

/** Итог отправки кода входа. */
sealed class CodeDelivery {
    /** Отправили, ждём доставку. */
    data object Sent : CodeDelivery()
    /** Код доставлен. */
    data object Delivered : CodeDelivery()
    /** Не доставлено; причина — в [failure]. */
    data class Failed(val failure: DeliveryFailure) : CodeDelivery()
}
