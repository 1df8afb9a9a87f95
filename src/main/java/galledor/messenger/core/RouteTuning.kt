package galledor.messenger.core

/**
 * Настройки маршрута без Android API.
 */
object RouteTuning {
    /** Окно подключения к собственному relay-узлу (мс). */
    const val OWN_RELAY_CONNECT_MS = 8_000L
}
