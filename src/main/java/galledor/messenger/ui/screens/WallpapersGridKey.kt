/*
 * Turns a per-wallpaper key function into an index-based one; indexes outside items throw.
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.Wallpaper

internal class WallpapersGridKey(
    private val key: ((Wallpaper) -> Any),
    private val items: List<Wallpaper>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
