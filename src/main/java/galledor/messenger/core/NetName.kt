/*
 * Maps network capabilities to a short name. VPN is checked first, so a VPN over Wi-Fi reports
 * "vpn", and null capabilities give "?".
 */
package galledor.messenger.core

import android.net.NetworkCapabilities

object NetName {
    fun of(caps: NetworkCapabilities?): String = when {
        caps == null -> "?"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }
}
