/*
 * Maps an index to the content type of the wallpaper at that index; indexes outside items throw.
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.Wallpaper

internal class WallpapersGridContentType(
    private val contentType: (Wallpaper) -> Any?,
    private val items: List<Wallpaper>,
) : (Int) -> Any? {
    override fun invoke(element: Int) =
        contentType(items[element])
}
