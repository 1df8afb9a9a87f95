/*
 * Volatile edge-gesture state for the chat feed: start-side flags, horizontal flag and pixel
 * bounds.
 */
package galledor.messenger.ui.screens

/**
 * Флаги и границы (в пикселях) краевого жеста в ленте чата.
 */
class FeedGestureZones {
    @Volatile var startLeft = false
    @Volatile var startRight = false
    @Volatile var horizontal = false
    @Volatile var leftPx = 0f
    @Volatile var rightPx = 0f
}
