/*
 * Reports the transport of Android's active network and whether it runs over VPN. Both public
 * calls go through caps, which yields null when there is no connectivity service, no active
 * network, or no capabilities. A pure overload maps transport flags to a name so the choice can be
 * tested without a Context.
 */
package galledor.messenger.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Состояние сети Android по `ConnectivityManager.activeNetwork`: что поднято (wifi/cellular/ethernet)
 * и идёт ли через VPN.
 */
internal object SystemNet {

    /** `"wifi"` / `"cellular"` / `"ethernet"` (`null` — нет ни одного поднятого). */
    fun net(hasWifi: Boolean, hasCellular: Boolean, hasEthernet: Boolean): String? = when {
        // The checks run in priority order. A network reporting both wifi and cellular is named
        // "wifi".
        hasWifi -> "wifi"
        hasCellular -> "cellular"
        hasEthernet -> "ethernet"
        else -> null
    }

    /** Поднятый тип канала или `null`, если сети нет. */
    fun net(ctx: Context): String? {
        // Any missing piece in caps means no network, so the result is null.
        val c = caps(ctx) ?: return null
        return net(
            hasWifi = c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            hasCellular = c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            hasEthernet = c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
        )
    }

    /** Идёт ли активная сеть через VPN — в виде отметки [PathMarks.vpn]. */
    fun vpn(ctx: Context): String = PathMarks.vpn(caps(ctx)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN))

    private fun caps(ctx: Context): NetworkCapabilities? {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        val active = cm.activeNetwork ?: return null
        // Capabilities can be null for a network that has just gone away. In that case vpn passes
        // null on to PathMarks.vpn.
        return cm.getNetworkCapabilities(active)
    }
}
