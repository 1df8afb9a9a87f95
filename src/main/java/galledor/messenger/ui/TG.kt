/*
 * Shared list and control sizes, plus list colors that pick a fixed light-theme value or a
 * dark-theme variant from Palette.isDark.
 */
package galledor.messenger.ui

import androidx.compose.ui.graphics.Color

// Размеры элементов и цвета списков, зависящие от палитры.
object TG {
    const val control = 44
    const val smallAvatar = 40
    const val callRow = 58
    const val contactRow = 56
    const val chatRow = 80
    const val profileAvatar = 100
    const val chatAvatar = 60
    const val textColumn = 86
    const val contactText = 65

    /**
     * Dark themes reuse the palette background, so lists blend into it; light themes always get
     * white.
     */
    fun listBg(p: Palette): Color = if (p.isDark) p.bg else Color.White
    /**
     * In dark themes the search field is translucent white over whatever lies beneath it.
     */
    fun search(p: Palette): Color =
        if (p.isDark) Color.White.copy(alpha = 0.10f) else Color(0xFFE6E6E6)
    fun secondary(p: Palette): Color =
        Color(if (p.isDark) 0xFF8D8E93 else 0xFF949494)
    fun separator(p: Palette): Color =
        if (p.isDark) Color.White.copy(alpha = 0.12f) else Color(0xFFE1E0E3)
}
