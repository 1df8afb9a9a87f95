/*
 * Renders a dimmed overlay for a message's menu: taps on the backdrop call onClose, and the inner
 * padded box hands the message, theme, stores, flags and its own constraint scope to
 * messageMenuOverlayContent.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.Message
import galledor.messenger.ui.PeerRef

// Dimmed full-screen layer that closes on tap and centers the menu area inside the system bars.
@Composable
fun MessageMenuOverlay(
    m: Message,
    peer: PeerRef,
    me: PeerRef,
    canEdit: Boolean,
    onClose: () -> Unit,
    reportEnabled: Boolean = false,
    editPending: Boolean = false,
    onAction: (MenuAction) -> Unit,
) {
    // Locals are read here and passed down as plain arguments; audio comes from stores, which is
    // also passed whole.
    val palette = LocalPalette.current
    val stores = LocalStores.current
    val audio = stores.audio
    // indication = null suppresses the ripple on backdrop taps, and the remembered interaction
    // source survives recomposition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClose() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Insets apply inside the scrim, so the dim still covers the whole screen while the
        // centered area shrinks for bars and keyboard.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .testTag("menu.area"),
            contentAlignment = Alignment.Center,
        ) {
            // Arguments are positional, so their order must match the callee's parameters; this is
            // the BoxWithConstraints scope.
            messageMenuOverlayContent(
                m, palette, peer, me, audio, stores, onClose, onAction,
                canEdit, editPending, reportEnabled, this,
            )
        }
    }
}
