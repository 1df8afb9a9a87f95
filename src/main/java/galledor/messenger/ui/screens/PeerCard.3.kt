/*
 * Builds the entries of a peer card's more-actions dropdown as a ColumnScope extension, so it can
 * only be called from inside a dropdown's column content. The caller owns all state and passes in
 * flags and callbacks, and each item forwards its click straight to the matching callback. The
 * order is fixed: edit, members and search, share, favourites, divider, notifications and
 * disappearing messages, delete, the block toggle, divider, gift. The storeBuild checks remove
 * whole items rather than disabling them, which shortens the menu.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import galledor.messenger.ui.L
import galledor.messenger.ui.Palette

// ─────────────────────────── MORE ACTIONS MENU ───────────────────────────

// Content of the peer card's more-actions dropdown; items not yet available
// are shown disabled outside store builds.
@Composable
private fun ColumnScope.moreMenuContent(
    isBlocked: Boolean,
    palette: Palette,
    deleteEnabled: Boolean,
    onEdit: (() -> Unit)?,
    onDeleteChat: () -> Unit,
    onBlockClick: () -> Unit,
    onFirstItemClick: () -> Unit,
    firstItemEnabled: Boolean,
    onLastItemClick: () -> Unit,
) {
    // A null onEdit removes both the edit item and its divider, so the menu then starts with the
    // next entry and never with a separator.
    if (onEdit != null) {
        DropdownMenuItem(
            text = { Text(L.t("peer.edit"), style = MaterialTheme.typography.labelMedium) },
            onClick = onEdit,
            leadingIcon = { Icon(Icons.Outlined.Edit, null, modifier = Modifier.size(16.dp)) },
            modifier = Modifier.testTag("peer.edit"),
        )
        HorizontalDivider()
    }
    // This check and the ones like it drop their items entirely in store builds, so a store menu
    // holds only edit (if given), share, delete, block and gift, plus the dividers.
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("chat.members"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.Group, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("chat.searchMessages"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.Search, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    // Share is shown in every build, but the caller can grey it out through firstItemEnabled.
    DropdownMenuItem(
        text = { Text(L.t("peer.shareCard"), style = MaterialTheme.typography.labelMedium) },
        onClick = onFirstItemClick,
        leadingIcon = { Icon(Icons.Outlined.Share, null, modifier = Modifier.size(16.dp)) },
        enabled = firstItemEnabled,
    )
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("peer.addFavourites"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.StarBorder, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    // This divider is always drawn, so in a store build it sits directly between share and delete.
    HorizontalDivider()
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("chat.disableNotifications"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.Notifications, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("chat.disappearingMessages"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.Timer, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    // Delete and the block toggle set palette colours on their text and icons, and neither sets
    // labelMedium or a 16 dp icon size as the other items do.
    DropdownMenuItem(
        text = { Text(L.t("peer.deleteChat"), color = palette.error) },
        onClick = onDeleteChat,
        leadingIcon = { Icon(Icons.Outlined.Delete, null, tint = palette.error) },
        enabled = deleteEnabled,
    )
    // One item serves both states: when isBlocked is true it shows the unblock key in
    // palette.text, and otherwise the block key in palette.error. Both states call onBlockClick,
    // so the caller must read its own state to know which action was chosen.
    DropdownMenuItem(
        text = {
            Text(
                L.t(if (isBlocked) "peer.unblock" else "peer.block"),
                color = if (isBlocked) palette.text else palette.error,
            )
        },
        onClick = onBlockClick,
        leadingIcon = {
            Icon(
                Icons.Outlined.PanTool, null,
                tint = if (isBlocked) palette.text else palette.error,
            )
        },
    )
    HorizontalDivider()
    // The last item is always enabled and is never hidden by storeBuild, so it always ends the
    // menu after the final divider.
    DropdownMenuItem(
        text = { Text(L.t("peer.gift"), style = MaterialTheme.typography.labelMedium) },
        onClick = onLastItemClick,
        leadingIcon = { Icon(Icons.Outlined.CardGiftcard, null, modifier = Modifier.size(16.dp)) },
    )
}
