/*
 * The path a phase took, either direct or through a node named by a string.
 */
package galledor.messenger.core

/** Путь в фазе: напрямую или через ноду. */
sealed class DiagPath {
    data object Direct : DiagPath() { override fun toString() = "Direct" }
    data class Node(val name: String) : DiagPath()
}
