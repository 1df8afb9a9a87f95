/*
 * Draws a chat wallpaper: the preset's picture cropped to fill, over the palette background, and
 * dimmed in palettes that ask for it. NONE leaves just the background.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import galledor.messenger.ui.Palette
import galledor.messenger.ui.Wallpaper

@Composable
fun WallpaperBackground(preset: Wallpaper, palette: Palette, modifier: Modifier = Modifier) {
    Box(modifier.background(palette.bg)) {
        preset.resId?.let { id ->
            Image(painterResource(id), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            if (palette.dimsWallpaper) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
        }
    }
}
