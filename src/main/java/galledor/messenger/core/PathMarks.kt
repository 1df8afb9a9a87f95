/*
 * Short marks for the network path of a call, shared by the stats, probe, conn-test and diag-call
 * log lines: the VPN state (on/off/?), the network type as the stats report it, the interface the
 * media went through (tun/phys/?) and what that means under a VPN. Unknown values are written as
 * "?" and values that do not apply as "-".
 */
package galledor.messenger.core

/** Отметки пути звонка для строк журнала. */
object PathMarks {
    /** network_type из статистики WebRTC, означающие физический интерфейс (не VPN). */
    val PHYS_NET_TYPES = setOf("wifi", "cellular", "ethernet", "bluetooth", "wimax")

    /** Состояние VPN: true → "on", false → "off", неизвестно → "?". */
    fun vpn(on: Boolean?): String = when (on) {
        true -> "on"
        false -> "off"
        null -> "?"
    }

    /** network_type для поля net=: пустой, null и "unknown" → "?". */
    fun net(networkType: String?): String =
        networkType?.takeIf { it.isNotEmpty() && it != "unknown" } ?: "?"

    /** Через что шли медиа: "vpn" → "tun", физический тип → "phys", иначе "?". */
    fun via(networkType: String?): String = when (networkType) {
        "vpn" -> "tun"
        in PHYS_NET_TYPES -> "phys"
        else -> "?"
    }

    /** Путь под VPN: без VPN "-", через туннель "tun", мимо него "bypass", иначе "?". */
    fun vpnPath(vpn: String, via: String?): String = when {
        vpn == "off" -> "-"
        vpn != "on" -> "?"
        via == "tun" -> "tun"
        via == "phys" -> "bypass"
        else -> "?"
    }

    /** Поля VPN строки статистики: vpn, via, vpn_path, bypass, steer. */
    fun fields(vpn: String, networkType: String?, bypass: Bypass?, steer: Steer): String {
        val via = via(networkType)
        return "vpn=$vpn via=$via vpn_path=${vpnPath(vpn, via)} " +
            "bypass=${VpnProbeRule.statsField(vpn, bypass)} steer=${steer.code}"
    }
}
