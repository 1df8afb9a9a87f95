package galledor.messenger.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** One menu entry: an icon and its label key. */
internal data class DeleteItem(val icon: ImageVector, val key: String)
