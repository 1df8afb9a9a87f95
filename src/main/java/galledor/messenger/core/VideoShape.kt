/*
 * A received frame's size and rotation, with a log line comparing it to the previous frame.
 */
package galledor.messenger.core

/**
 * Форма видеокадра: размеры и поворот.
 * [screenWidth] и [screenHeight] — размеры на экране с учётом поворота.
 */
data class VideoShape(val width: Int, val height: Int, val rotation: Int) {
    /**
     * A rotation of 90 or 270 swaps the sides; for example, 1280×720 at rot=90 shows as 720×1280.
     */
    val screenWidth: Int get() = if (rotation % 180 != 0) height else width
    val screenHeight: Int get() = if (rotation % 180 != 0) width else height

    companion object {
        /** Строка о кадре собеседника: размеры, размеры на экране, прежняя форма и вид. */
        fun line(s: VideoShape, was: VideoShape?, view: String): String {
            // With no previous shape, a dash is printed.
            val prev = was?.let { "${it.width}×${it.height} rot=${it.rotation}" } ?: "—"
            return "кадр собеседника: ${s.width}×${s.height} rot=${s.rotation} → " +
                "на экране ${s.screenWidth}×${s.screenHeight} (было $prev); вид $view"
        }
    }
}
