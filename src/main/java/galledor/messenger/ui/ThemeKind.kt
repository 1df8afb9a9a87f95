/*
 * The selectable themes; each title is the localized string for "theme." plus the lowercase name.
 */
package galledor.messenger.ui

// MARK: - Themes

enum class ThemeKind {
    SYSTEM, GREY, DARK, BLUE, PINK, BEIGE;

    val title: String get() = L.t("theme.${name.lowercase()}")
}
