package galledor.messenger.core

import galledor.messenger.ui.DiagCallPhaseKind

/** План одной фазы: номер, тип, ожидаемый путь, бюджет времени и наличие UDP. */
data class DiagPhasePlan(
    val index: Int,
    val kind: DiagCallPhaseKind,
    val want: String?,   // ожидаемый путь
    val totalS: Int,     // бюджет фазы, с
    val hasUDP: Boolean = true,
)
