package galledor.messenger.core

/** Вердикт пробоя. */
data class ProbeResult(
    val bypass: Bypass,
    val why: ProbeWhy,
    val node: String,
    val probeMs: Long,
)
