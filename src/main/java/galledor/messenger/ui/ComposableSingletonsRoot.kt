/*
 * Holds composable lambdas that capture no state, as single shared instances: navigation
 * destination bodies that take a NavBackStackEntry, title and hint texts, button labels and empty
 * slots. Most route bodies ignore the entry and only show their screen. The chat and peer-card
 * routes read their arguments from the entry's Bundle. Each label passes a string key to L.t and
 * shows the result in a Text. Since nothing is captured, recomposition reuses the same lambda
 * objects.
 */
package galledor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import galledor.messenger.ui.screens.BlockedPeopleScreen
import galledor.messenger.ui.screens.ChatScreen
import galledor.messenger.ui.screens.ConnTestScreen
import galledor.messenger.ui.screens.DeleteAccountScreen
import galledor.messenger.ui.screens.DiagCallScreen
import galledor.messenger.ui.screens.NotificationsScreen
import galledor.messenger.ui.screens.PeerCardScreen
import galledor.messenger.ui.screens.PeerFrom
import galledor.messenger.ui.screens.AppearanceScreen
import galledor.messenger.ui.screens.LanguageScreen
import galledor.messenger.ui.screens.NameColorScreen
import galledor.messenger.ui.screens.SettingsScreen
import galledor.messenger.ui.screens.WallpapersScreen

// Composable lambdas used by Root.kt (navigation routes, titles and dialog
// buttons). None of them capture state, so they are held as shared singletons.
object ComposableSingletonsRoot {
    val settingsRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { SettingsScreen() }

    val editText: @Composable () -> Unit = { Text(L.t("tg.edit")) }

    val newChatText: @Composable () -> Unit = { Text(L.t("chats.new")) }

    /**
     * Renders nothing; this and the next three have the same empty body, yet each is a distinct
     * instance.
     */
    val firstEmptySlot: @Composable () -> Unit = {}

    val secondEmptySlot: @Composable () -> Unit = {}

    val thirdEmptySlot: @Composable () -> Unit = {}

    val fourthEmptySlot: @Composable () -> Unit = {}

    /**
     * A missing id argument gives an empty peerId rather than a failure, and a missing search flag
     * gives false; for example, id "42" with no search calls ChatScreen with peerId "42" and
     * autoSearch false.
     */
    val chatRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val id = entry.arguments?.getString("id") ?: ""
        ChatScreen(peerId = id, autoSearch = entry.arguments?.getBoolean("search") ?: false)
    }

    val appearanceRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { AppearanceScreen() }

    val wallpapersRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { WallpapersScreen() }

    val nameColorRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { NameColorScreen() }

    val languageRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { LanguageScreen() }

    val blockedPeopleRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { BlockedPeopleScreen() }

    val notificationsRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { NotificationsScreen() }

    val connTestRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { ConnTestScreen() }

    val diagCallRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { DiagCallScreen() }

    val deleteAccountRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { DeleteAccountScreen() }

    /**
     * The from argument is matched to a PeerFrom entry by name, ignoring case, so "contacts" and
     * "CONTACTS" pick the same entry; an unknown or absent value falls back to PeerFrom.CONTACTS.
     * The call argument is passed on unchanged and may be null, while a missing id becomes an
     * empty string.
     */
    val peerCardRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val peerId = entry.arguments?.getString("id") ?: ""
        PeerCardScreen(
            userId = peerId,
            from = entry.arguments?.getString("from")?.let { from ->
                PeerFrom.entries.firstOrNull { it.name.equals(from, ignoreCase = true) }
            } ?: PeerFrom.CONTACTS,
            callId = entry.arguments?.getString("call")
        )
    }

    /**
     * Button labels use a RowScope receiver so they fit row-content slots, while the title and
     * hint texts below take no receiver.
     */
    val settingsButton: @Composable RowScope.() -> Unit = { Text(L.t("call.endDetail.settings")) }

    val closeButton: @Composable RowScope.() -> Unit = { Text(L.t("close")) }

    val micDeniedTitle: @Composable () -> Unit = { Text(L.t("call.endDetail.micDenied")) }

    val micDeniedHint: @Composable () -> Unit = { Text(L.t("call.endDetail.micDenied.hint")) }

    val okButton: @Composable RowScope.() -> Unit = { Text(L.t("call.endDetail.ok")) }

    val previousCallEndingText: @Composable () -> Unit = { Text(L.t("call.endDetail.previousCallEnding")) }
}
