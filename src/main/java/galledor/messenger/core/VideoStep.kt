/*
 * The ladder's three steps, each with a log code, a downscale factor and a frame-rate cap.
 */
package galledor.messenger.core

enum class VideoStep(val code: String, val scaleDownBy: Double, val maxFps: Int) {
    P720_30("720p30", 1.0, CallTuning.VIDEO_FPS_FULL),
    P720_15("720p15", 1.0, CallTuning.VIDEO_FPS_LOW),
    P360("360p", CallTuning.VIDEO_LOW_RES_SCALE_DOWN_BY, CallTuning.VIDEO_FPS_LOW),
}
