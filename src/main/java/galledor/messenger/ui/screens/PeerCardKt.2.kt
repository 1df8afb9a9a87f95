/*
 * Builds two private parts of a peer card: a fixed-height action tile and an overflow dropdown
 * menu. Both read colours from the palette in LocalPalette when they compose, so they follow
 * whatever palette the caller provides. The tile passes a click to its onClick callback unless it
 * is disabled. The menu hands its flags and callbacks to moreMenuContent, which fills the
 * dropdown.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.Palette

/**
 * disabled blocks clicks and dims the tile, while faded only dims it and adds a state description.
 * For example, faded=true with disabled=false gives alpha 0.4 but clicks still reach onClick.
 */
@Composable
private fun Tile(
    title: String,
    icon: ImageVector,
    id: String,
    modifier: Modifier,
    disabled: Boolean = false,
    faded: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalPalette.current
    // Clip comes before background and clickable, so both the fill and the ripple keep the 14.dp
    // rounded corners.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .height(58.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surface)
            .clickable(enabled = !disabled) { onClick() }
            .alpha(if (disabled || faded) 0.4f else 1f)
            .semantics(mergeDescendants = true) {
                // The state description is set only for faded tiles. mergeDescendants joins the
                // icon and the title into one accessibility node.
                if (faded) stateDescription = L.t("call.soon")
            }
            .testTag("peer.btn.$id")
    ) {
        // The icon has no content description because the merged title text already serves as the
        // spoken label.
        Icon(
            imageVector = icon, contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = palette.accent
        )
        // The title stays on one line and is cut with an ellipsis when it does not fit the tile
        // width.
        Text(
            title,
            fontSize = 12.sp,
            color = palette.accent,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
private fun MoreMenu(
    open: Boolean,
    onDismiss: () -> Unit,
    canSendContact: Boolean,
    canDelete: Boolean,
    isBlocked: Boolean,
    onEdit: () -> Unit,
    onSendContact: () -> Unit,
    onDelete: () -> Unit,
    onBlock: () -> Unit,
    onReport: () -> Unit
) {
    val palette = LocalPalette.current
    // Visibility follows the caller's open flag. A dismiss request only calls onDismiss, so the
    // caller must set open to false.
    DropdownMenu(expanded = open, onDismissRequest = onDismiss) {
        // The arguments are positional and in a different order from this function's parameters,
        // so they must match moreMenuContent's own parameter order.
        moreMenuContent(onEdit, onSendContact, canSendContact, onDelete, canDelete, onBlock, onReport, palette, isBlocked)
    }
}
