/*
 * Chat wallpaper choices, each with a localized title and a drawable resource. NONE has no
 * resource, so callers must handle a null resId.
 */
package galledor.messenger.ui

// MARK: - Wallpapers

enum class Wallpaper {
    NONE, SKY, LIGHTGREY, PEACH, BEIGE, MINT, LAVENDER,
    DOODLES, SUNSET, GEOMETRY, LEAVES, NIGHT, WAVES, DOTS, CATS, COFFEE, HEARTS;

    /**
     * The key is "wallpaper." plus the lowercase name, so LIGHTGREY looks up wallpaper.lightgrey.
     */
    val title: String get() = L.t("wallpaper.${name.lowercase()}")

    /** Null для `NONE`: обои не заданы. */
    val resId: Int? get() = when (this) {
        NONE -> null
        // Each other constant maps to the drawable wp_ plus its lowercase name. Because the when
        // is exhaustive, a new constant needs a branch here.
        SKY -> R.drawable.wp_sky
        LIGHTGREY -> R.drawable.wp_lightgrey
        PEACH -> R.drawable.wp_peach
        BEIGE -> R.drawable.wp_beige
        MINT -> R.drawable.wp_mint
        LAVENDER -> R.drawable.wp_lavender
        DOODLES -> R.drawable.wp_doodles
        SUNSET -> R.drawable.wp_sunset
        GEOMETRY -> R.drawable.wp_geometry
        LEAVES -> R.drawable.wp_leaves
        NIGHT -> R.drawable.wp_night
        WAVES -> R.drawable.wp_waves
        DOTS -> R.drawable.wp_dots
        CATS -> R.drawable.wp_cats
        COFFEE -> R.drawable.wp_coffee
        HEARTS -> R.drawable.wp_hearts
    }
}
