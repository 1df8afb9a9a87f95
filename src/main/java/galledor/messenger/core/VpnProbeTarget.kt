package galledor.messenger.core

/** Цель бинд-пробы. */
data class VpnProbeTarget(val node: String, val host: String, val port: Int)
