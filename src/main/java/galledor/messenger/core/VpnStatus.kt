/*
 * Immutable snapshot of VPN state; NONE is the default, with label "?", no probe result, no start
 * time and no steering.
 */
package galledor.messenger.core

/** Снимок состояния VPN: метка, итог пробы, время её старта и направление. */
data class VpnStatus(
    val vpn: String = "?",
    val bypass: Bypass = Bypass.NOT_PROBED,
    val probeStartedAt: Long? = null,
    val steer: Steer = Steer.NONE
) {
    companion object {
        val NONE = VpnStatus()
    }
}
