/*
 * Lists five peer tabs, each paired with a lowercase string key.
 */
package galledor.messenger.ui.screens

internal enum class PeerTab(val key: String) {
    MEDIA("media"),
    FILES("files"),
    VOICE("voice"),
    LINKS("links"),
    MUSIC("music"),
}
