/*
 * Draws one wallpaper grid cell from an index into items, comparing that wallpaper with the
 * current selection. Because current is a State read inside invoke, each cell recomposes when the
 * selection changes, so the highlight moves without the list itself changing. A tap calls
 * stores.appearance.setWallpaper with that cell's preset. The highlight shows only what current
 * reports.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.Palette
import galledor.messenger.ui.Stores
import galledor.messenger.ui.Wallpaper

// One wallpaper tile: preview, selection border and title label; tapping selects it.
internal class WallpapersGridItem(
    private val items: List<Wallpaper>,
    private val palette: Palette,
    private val stores: Stores,
    private val current: State<Wallpaper>,
) {
    /**
     * The grid calls this once per cell with its item scope and index; the index must lie within
     * items or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val preset = items[index]
        // The check uses ==, so a preset equal to current is highlighted even if it is a different
        // instance; selected tiles get a 3 dp accent border, others a 1 dp line-coloured one.
        val selected = current.value == preset
        // Clip comes before border and clickable, so the preview, the outline and the tap ripple
        // all follow the same 16 dp rounded corners.
        Box(
            modifier = Modifier
                .height(150.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(
                    if (selected) 3.dp else 1.dp,
                    if (selected) palette.accent else palette.line,
                    RoundedCornerShape(16.dp),
                )
                .clickable { stores.appearance.setWallpaper(preset) },
        ) {
            // Drawn first, so the title label sits on top of the preview.
            WallpaperBackground(preset, palette, Modifier.fillMaxSize())
            // The first padding lifts the pill 8 dp off the bottom edge, and the padding after the
            // background spaces the text inside the 45% black pill, which keeps white text
            // readable over any wallpaper.
            Text(
                preset.title,
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 9.dp, vertical = 3.dp),
            )
        }
    }
}
