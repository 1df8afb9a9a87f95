/*
 * Holds an immutable snapshot of a connection test over node and protocol variants, giving the UI
 * its phase, progress, results and best pick.
 */
package galledor.messenger.ui

/**
 * Defaults describe a run not yet started: IDLE, zero of zero scanned, no results and no best.
 */
data class ConnTestState(
    val phase: Phase = Phase.IDLE,
    /** Сколько вариантов (нода×протокол) уже просканировано */
    val current: Int = 0,
    val total: Int = 0,
    /** «(нода/протокол)» последнего просканированного — живой «хвост» для UI */
    val currentNode: String? = null,
    val currentProto: ConnTestProto? = null,
    val results: List<ConnTestVariant> = emptyList(),
    /** id ("нода/протокол") лучшего успешного; null если всё упало */
    val best: String? = null,
) {
    enum class Phase { IDLE, RUNNING, DONE, CANCELLED }
}
