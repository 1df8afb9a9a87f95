/*
 * Gives each NameColor a solid text color, a localized title and a two-stop avatar gradient, and
 * exposes the active Palette to composables through LocalPalette.
 */
package galledor.messenger.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

// MARK: - Palette

val NameColor.color: Color get() = when (this) {
    NameColor.BLUE -> Color(0xFF2F6DB5)
    NameColor.GREEN -> Color(0xFF3F8A2A)
    NameColor.ORANGE -> Color(0xFFB5651D)
    NameColor.RED -> Color(0xFFB23B32)
    NameColor.PURPLE -> Color(0xFF7A45C9)
    NameColor.TEAL -> Color(0xFF2E7F99)
    NameColor.RASPBERRY -> Color(0xFFA23E7A)
}

/**
 * The title key is "color." plus the lowercase constant, so RASPBERRY looks up color.raspberry.
 */
val NameColor.title: String get() = L.t("color.${name.lowercase()}")

/**
 * In every pair the first color is the lighter stop and the second the deeper one.
 */
val NameColor.avatarGradient: Pair<Color, Color> get() = when (this) {
    NameColor.BLUE -> Color(0xFFCCDEFC) to Color(0xFF7EACF2)
    NameColor.GREEN -> Color(0xFFCDEECC) to Color(0xFF74C79A)
    NameColor.ORANGE -> Color(0xFFFBE2BF) to Color(0xFFF3B86C)
    NameColor.RED -> Color(0xFFFBCDCE) to Color(0xFFE87D80)
    NameColor.PURPLE -> Color(0xFFE5D4FC) to Color(0xFFB58BEA)
    NameColor.TEAL -> Color(0xFFC8EEEC) to Color(0xFF59BFBA)
    NameColor.RASPBERRY -> Color(0xFFFBD4E7) to Color(0xFFE585B9)
}

/**
 * Composables with no provider above them read a GREY palette, and compositionLocalOf recomposes
 * readers when the provided value changes.
 */
val LocalPalette: ProvidableCompositionLocal<Palette> = compositionLocalOf { Palette.of(ThemeKind.GREY) }
