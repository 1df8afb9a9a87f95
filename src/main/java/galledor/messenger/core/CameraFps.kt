/*
 * Chooses the frame-rate range for a camera session when the camera may report ranges in
 * thousandths. forSession turns WebRTC ranges into plain pairs and asks choose for a match. It
 * then returns the camera's own entry or defers to WebRTC's closest-match helper, and logs the
 * result through logLine.
 */
package galledor.messenger.core

import kotlin.jvm.JvmStatic
import org.webrtc.CameraEnumerationAndroid

object CameraFps {

    const val TARGET_MAX_FPS = 30

    const val FLOOR_MIN_FPS = 15

    const val LOG_AREA = "VIDEO"

    /**
     * Divisor for scaled ranges; any range whose max is at or above it is treated as scaled.
     */
    internal const val UNIT_FACTOR = 1000

    data class Range(val min: Int, val max: Int) {
        override fun toString(): String = "$min-$max"
    }

    sealed class Choice {

        data class Applied(val range: Range, val source: Range) : Choice()

        data class Library(val available: List<Range>) : Choice()
    }

    // Some cameras report ranges scaled by 1000 (e.g. 15000-30000).
    fun normalize(r: Range): Range =
        if (r.max >= UNIT_FACTOR) Range(r.min / UNIT_FACTOR, r.max / UNIT_FACTOR) else r

    fun normalize(ranges: List<Range>): List<Range> = ranges.map { normalize(it) }

    // Picks the widest range topping out at the target fps; otherwise leaves the choice to the library.
    fun choose(ranges: List<Range>): Choice {
        // Each normalized range keeps its raw source, so the range handed back to the camera stays
        // in the camera's own units.
        val normalized = ranges.map { normalize(it) to it }

        return normalized
            .filter { (n, _) ->
                n.max == TARGET_MAX_FPS && n.min in FLOOR_MIN_FPS..n.max
            }
            .minByOrNull { (n, _) -> n.min }
            ?.let { (n, src) -> Choice.Applied(n, src) }
            ?: Choice.Library(normalize(ranges))
    }

    fun logLine(chosen: Range, front: Boolean, choice: Choice): String {
        val side = if (front) "front" else "back"
        return when (choice) {
            is Choice.Applied ->
                "camera fps_range=$chosen facing=$side rule=applied"
            is Choice.Library ->
                "camera fps_range=$chosen facing=$side rule=library " +
                        "offered=${choice.available.takeIf { it.isNotEmpty() }
                            ?.joinToString(",") ?: "none"}"
        }
    }

    @JvmStatic
    fun forSession(
        ranges: List<CameraEnumerationAndroid.CaptureFormat.FramerateRange>,
        requestedFps: Int,
        front: Boolean
    ): CameraEnumerationAndroid.CaptureFormat.FramerateRange {
        val native = ranges.map { Range(it.min, it.max) }

        val choice = choose(native)
        val chosen = when (choice) {
            is Choice.Applied ->
                CameraEnumerationAndroid.CaptureFormat.FramerateRange(
                    choice.source.min,
                    choice.source.max
                )
            is Choice.Library ->
                CameraEnumerationAndroid.getClosestSupportedFramerateRange(ranges, requestedFps)
        }

        CoreLog.i(
            LOG_AREA,
            logLine(
                normalize(Range(chosen.min, chosen.max)),
                front,
                choice
            )
        )
        return chosen
    }
}
