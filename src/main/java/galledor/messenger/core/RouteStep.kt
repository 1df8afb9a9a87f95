/*
 * Ordered plan steps; code is the label that withRouteStep appends.
 */
package galledor.messenger.core

/**
 * Шаг маршрута звонка: A и B — relay-only, C — финальный шаг без ограничений.
 */
enum class RouteStep(val code: String) {
    A("A"),
    B("B"),
    C("C"),
}
