/*
 * Immutable record of one phase of a diagnostic call: its index, its kind, and whether it
 * succeeded, with an optional failure reason.
 */
package galledor.messenger.ui

/**
 * Every measurement is nullable and defaults to null, so a phase carries only what was measured;
 * vpn defaults to UNKNOWN instead of null.
 */
data class DiagCallPhase(
    val index: Int,
    val kind: DiagCallPhaseKind,
    val want: String? = null,
    val got: String? = null,
    val ok: Boolean,
    val fail: DiagCallPhaseFail? = null,
    val switchMs: Int? = null,
    val gapMs: Int? = null,
    val durS: Int? = null,
    val rttMinMs: Int? = null,
    val rttAvgMs: Int? = null,
    val rttMaxMs: Int? = null,
    val jitterMs: Int? = null,
    val lossPct: Double? = null,
    val kbpsUp: Int? = null,
    val kbpsDown: Int? = null,
    val vpn: DiagCallVpn = DiagCallVpn.UNKNOWN,
    val vKbpsUp: Int? = null,        // video upload rate
    val vKbpsDown: Int? = null,      // video download rate
    val vRes: String? = null,
)
