/*
 * One outgoing-video measurement; a null outKbps makes VideoLadder clear its underuse window.
 */
package galledor.messenger.core

data class VideoOutPeriod(
    val endMs: Long,
    val durMs: Long,
    val outKbps: Double?,
    val outLossPct: Double?,
)
