/*
 * Immutable snapshot of a diagnostic call's progress: phase, a current/total step counter, the
 * step and node in progress, collected results and the end outcome. Every default gives an idle
 * call with no results.
 */
package galledor.messenger.ui

data class DiagCallState(
    val phase: Phase = Phase.IDLE,
    val current: Int = 0,
    val total: Int = 0,
    val currentKind: DiagCallPhaseKind? = null,
    val currentNode: String? = null,
    val results: List<DiagCallPhase> = emptyList(),
    val end: DiagCallEnd? = null,
    /** True for a video diagnostic call, false for audio. */
    val video: Boolean = false,
) {
    /**
     * Values are declared in call order, but nothing here enforces the transitions between them.
     */
    enum class Phase { IDLE, CALLING, CONNECTING, RUNNING, FINISHED }
}
