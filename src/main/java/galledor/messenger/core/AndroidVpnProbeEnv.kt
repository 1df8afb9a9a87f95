/*
 * Answers a VPN probe's questions about the device's networks through ConnectivityManager. It
 * reports whether the active network is a VPN, which VPN and physical networks exist, and how to
 * open UDP sockets bound to each. tunnel and physical wrap the chosen Network and its
 * LinkProperties in NetPath, whose open picks a source address of the requested family and hands
 * the binding to PathOpen. watch registers a default-network callback and returns its unregister
 * function. Without a ConnectivityManager the answers are null or empty, except watch, which
 * throws.
 */
package galledor.messenger.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import java.net.DatagramSocket
import java.net.InetAddress

/** [VpnProbeEnv] на [ConnectivityManager]. */
internal class AndroidVpnProbeEnv(ctx: Context) : VpnProbeEnv {
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)

    override fun vpnOn(): Boolean? {
        // Null means unknown: there is no ConnectivityManager, no active network, or no
        // capabilities for it. False is returned only when capabilities exist without the VPN
        // transport.
        val active = cm?.activeNetwork ?: return null
        return cm.getNetworkCapabilities(active)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun networks(): List<Pair<Network, NetworkCapabilities>> {
        val cm = cm ?: return emptyList()
        // Networks whose capabilities can't be read are dropped.
        return cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it)?.let { caps -> it to caps } }
    }

    override fun tunnel(): ProbePath? {
        val cm = cm ?: return null
        // The first VPN in allNetworks order is taken, and it needs link properties or the result
        // is null.
        val (net, _) = networks().firstOrNull { it.second.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
            ?: return null
        val lp = cm.getLinkProperties(net) ?: return null
        return NetPath(net, lp, physical = false)
    }

    override fun physical(): ProbePath? {
        val cm = cm ?: return null
        val (net, _) = physicalNetwork() ?: return null
        val lp = cm.getLinkProperties(net) ?: return null
        return NetPath(net, lp, physical = true)
    }

    /** Лучшая физическая сеть с интернетом, не VPN; или null.
     *  Сначала проверенные (VALIDATED), затем по транспорту: ethernet → wifi → cellular. */
    private fun physicalNetwork(): Pair<Network, NetworkCapabilities>? {
        val transports = listOf(
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
        )
        val cands = networks()
            .filter { (_, c) ->
                !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    transports.any(c::hasTransport)
            }
        // Validated networks come first, because false sorts before true; ties are then broken by
        // transport index. For example, an unvalidated ethernet network and a validated cellular
        // one yield cellular, since validation is compared first.
        return cands.sortedWith(
            compareBy({ !it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) },
                { rank -> transports.indexOfFirst { rank.second.hasTransport(it) } }),
        ).firstOrNull()
    }

    /** [Network.getNetworkHandle] лучшей физической сети или null. */
    override fun physicalId(): Long? = physicalNetwork()?.first?.networkHandle

    override fun physicalNet(): PhysNet? {
        val (_, caps) = physicalNetwork() ?: return null
        // This uses the same ethernet, wifi, cellular precedence as the ranking, so a network with
        // several transports reports the first of them.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> PhysNet.ETHERNET
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> PhysNet.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> PhysNet.CELLULAR
            else -> null
        }
    }

    override fun resolve(host: String): List<InetAddress> = InetAddress.getAllByName(host).toList()

    override fun watch(main: Handler, onChange: () -> Unit): () -> Unit {
        val cm = cm ?: error("нет ConnectivityManager")
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                main.post { onChange() }
            }

            override fun onLost(network: Network) {
                main.post { onChange() }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                main.post { onChange() }
            }
        }
        // Следим за сетью по умолчанию, коллбэки приходят на main.
        cm.registerDefaultNetworkCallback(cb, main)
        // A second unregister throws IllegalArgumentException, which is caught and logged, so the
        // returned function may be called more than once.
        return {
            try {
                cm.unregisterNetworkCallback(cb)
            } catch (_: IllegalArgumentException) {
                // Коллбэк уже снят.
                CoreLog.e("CALL", "проба VPN: слежение за сетью уже снято")
            }
        }
    }

    /** Сетевой путь — [Network] и её [LinkProperties]. */
    private class NetPath(
        val net: Network,
        val lp: LinkProperties,
        val physical: Boolean,
    ) : ProbePath {
        /** Становится true, если привязка сокета к сети была отклонена. */
        @Volatile
        override var bindRefused: Boolean = false
            private set

        private fun local(f: IpFamily): InetAddress? =
            lp.linkAddresses.map { it.address }
                .firstOrNull { IpFamily.of(it) == f && !it.isLinkLocalAddress && !it.isLoopbackAddress }

        override fun open(f: IpFamily): DatagramSocket? {
            // Нет своего адреса нужного семейства — пути нет.
            val src = local(f) ?: return null
            val opened = PathOpen.open(f, src, physical) { net.bindSocket(it) }
            // Once set, bindRefused stays true for this path, and later successful opens don't
            // clear it.
            if (opened.refused) bindRefused = true
            return opened.socket
        }
    }
}
