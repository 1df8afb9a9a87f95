/*
 * Closed set of destinations: three singleton screens, plus Chat and Peer cases carrying a string
 * id.
 */
package galledor.messenger.ui

sealed class DemoRoute {
    data object Contacts : DemoRoute()
    data object Calls : DemoRoute()
    data object Settings : DemoRoute()
    data class Chat(val id: String) : DemoRoute()
    data class Peer(val userId: String) : DemoRoute()
}
