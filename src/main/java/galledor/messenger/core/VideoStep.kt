/*
 * The ladder's three steps, each with a log code, a downscale factor and a frame-rate cap.
 */
package galledor.messenger.core

enum class VideoStep(val code: String, val scaleDownBy: Double, val maxFps: Int) {
    P720_30("720p30", 1.0, 30),
    P720_15("720p15", 1.0, 15),
    P360("360p", 2.0, 15),
}
