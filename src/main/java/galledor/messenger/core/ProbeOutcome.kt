package galledor.messenger.core

/** Исход пробоя: `id`, `bypass` - решение, `phys` - физическая сеть, если есть. */
data class ProbeOutcome(
    val id: Int,
    val bypass: Bypass,
    val phys: PhysNet?,
)
