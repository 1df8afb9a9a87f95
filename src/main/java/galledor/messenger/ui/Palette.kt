/*
 * Maps each ThemeKind to a fixed set of Compose colours for one theme. Palette.of is the single
 * entry point. SYSTEM is resolved to DARK or GREY using the caller's systemDark flag, then rebuilt
 * through the same function. Every other kind returns a literal Palette. Only DARK sets isDark and
 * dimsWallpaper to true, and isDark also switches the derived glass colour. Each call builds a new
 * value, and nothing is cached.
 */
package galledor.messenger.ui

import androidx.compose.ui.graphics.Color

/** All colours needed to paint the UI for one theme. */
data class Palette(
    val bg: Color,          // main area background (Bg)
    val surface: Color,     // bars and panels drawn over the background
    val text: Color,        // primary text
    val text2: Color,       // secondary text
    val accent: Color,      // accent colour
    val onAccent: Color,    // text drawn on the accent
    val incoming: Color,    // message bubble you receive
    val outgoing: Color,    // message bubble you send
    val outgoingText: Color,// text drawn inside your own bubble
    val error: Color,       // error / destructive
    val line: Color,        // hairline dividers
    val isDark: Boolean,    // true for the dark theme
    val dimsWallpaper: Boolean,
) {
    /** Translucent glass fill, darker in the dark theme. */
    val glass: Color get() = if (isDark) Color(0xE6213040) else Color(0xEBF4F4F6)

    companion object {
        // systemDark is read only for SYSTEM. It defaults to false, so of(ThemeKind.SYSTEM) with
        // no second argument yields the GREY palette. The nested call always passes a concrete
        // kind, so the recursion stops after one step.
        fun of(k: ThemeKind, systemDark: Boolean = false): Palette {
            // This when is used as an expression with no else branch, so it must cover every
            // ThemeKind, and a new kind without a case here will not compile.
            return when (k) {
                // SYSTEM follows the device setting: dark or grey
                ThemeKind.SYSTEM -> of(if (systemDark) ThemeKind.DARK else ThemeKind.GREY)
                // Colours are 0xAARRGGBB literals. The line colour here has a low alpha over
                // white, so dividers stay faint on the dark background, unlike the opaque grey
                // that all the light themes share.
                ThemeKind.DARK -> Palette(
                    bg = Color(0xFF18232E), surface = Color(0xFF213040),
                    text = Color(0xFFFEFFFF), text2 = Color(0xFF83898F),
                    accent = Color(0xFF2EA6FF), onAccent = Color.White,
                    incoming = Color(0xFF1E2E3E), outgoing = Color(0xFF4A7295),
                    outgoingText = Color.White,
                    error = Color(0xFFEF5B5B), line = Color(0x1AFFFFFF),
                    isDark = true, dimsWallpaper = true,
                )
                // The light themes share text, text2, onAccent, outgoingText, error and line. They
                // differ mainly in bg, surface, accent and the outgoing bubble colour.
                ThemeKind.BLUE -> Palette(
                    bg = Color(0xFFE6F0FA), surface = Color.White,
                    text = Color.Black, text2 = Color(0xFF8E8E93),
                    accent = Color(0xFF0088FF), onAccent = Color.White,
                    incoming = Color(0xFFFEFFFF), outgoing = Color(0xFFF7FDFF),
                    outgoingText = Color.Black,
                    error = Color(0xFFE5484D), line = Color(0xFFC8C7CC),
                    isDark = false, dimsWallpaper = false,
                )
                ThemeKind.PINK -> Palette(
                    bg = Color(0xFFFAEDF2), surface = Color.White,
                    text = Color.Black, text2 = Color(0xFF8E8E93),
                    accent = Color(0xFFB9426C), onAccent = Color.White,
                    incoming = Color(0xFFFEFFFF), outgoing = Color(0xFFF5E4FC),
                    outgoingText = Color.Black,
                    error = Color(0xFFE5484D), line = Color(0xFFC8C7CC),
                    isDark = false, dimsWallpaper = false,
                )
                // BEIGE is the only light theme whose surface is not plain white.
                ThemeKind.BEIGE -> Palette(
                    bg = Color(0xFFF4EEE2), surface = Color(0xFFFFFDF8),
                    text = Color.Black, text2 = Color(0xFF8E8E93),
                    accent = Color(0xFF8F6324), onAccent = Color.White,
                    incoming = Color(0xFFFEFFFF), outgoing = Color(0xFFFDF2BC),
                    outgoingText = Color.Black,
                    error = Color(0xFFE5484D), line = Color(0xFFC8C7CC),
                    isDark = false, dimsWallpaper = false,
                )
                // GREY is also what SYSTEM resolves to when systemDark is false. It is the only
                // palette that uses Color.White for incoming bubbles instead of a literal.
                ThemeKind.GREY -> Palette(
                    bg = Color(0xFFEEEFF3), surface = Color.White,
                    text = Color.Black, text2 = Color(0xFF8E8E93),
                    accent = Color(0xFF0088FF), onAccent = Color.White,
                    incoming = Color.White, outgoing = Color(0xFFDCEEFF),
                    outgoingText = Color.Black,
                    error = Color(0xFFE5484D), line = Color(0xFFC8C7CC),
                    isDark = false, dimsWallpaper = false,
                )
            }
        }
    }
}
