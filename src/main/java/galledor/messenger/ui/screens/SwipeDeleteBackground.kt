/*
 * Draws row-scoped content: a box that fills the available space in the palette's error colour,
 * with a white delete icon centred on its end edge.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import galledor.messenger.ui.L
import galledor.messenger.ui.Palette

internal class SwipeDeleteBackground(
    private val palette: Palette,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The 24dp end padding comes after the background, so the colour still fills the whole box
        // while the icon sits 24dp in from the end.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(palette.error)
                    .padding(end = 24.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The icon's content description is the string L.t("conv.delete") returns.
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = L.t("conv.delete"),
                tint = Color.White,
            )
        }
    }
}
