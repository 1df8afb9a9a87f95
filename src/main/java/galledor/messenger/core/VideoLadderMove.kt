/*
 * One ladder decision (the step, the reason and the bandwidth read), logged in kbps, or "?" when
 * unknown.
 */
package galledor.messenger.core

data class VideoLadderMove(
    val step: VideoStep,
    val why: String,
    val availBps: Double?,
) {
    fun line(): String {
        val kbps = availBps?.let { Math.round(it / 1000.0).toString() } ?: "?"
        return "ladder ${step.code} avail_kbps=$kbps why=$why"
    }
}
