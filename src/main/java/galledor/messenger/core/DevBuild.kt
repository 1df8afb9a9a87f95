/*
 * Decides development mode from a flavor string, where any flavor except "play" counts.
 */
package galledor.messenger.core

/**
 * Сборка для разработки или для всех: режим разработки — любая сборка,
 * кроме play.
 */
object DevBuild {
    fun enabled(flavor: String = "beta"): Boolean = flavor != "play"
}
