package galledor.messenger.core

import android.os.Handler
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Среда пробы VPN — всё, что пакет core не умеет сам (сети, сокеты под сетью, DNS).
 */
interface VpnProbeEnv {
    /** null — состояние VPN неизвестно. */
    fun vpnOn(): Boolean?
    /** id текущей физической (под VPN) сети; меняется — значит uplink сменился и пробу надо повторить. */
    fun physicalId(): Long?
    fun physicalNet(): PhysNet?
    @Throws(UnknownHostException::class)
    fun resolve(host: String): List<InetAddress>?
    fun physical(): ProbePath?
    fun tunnel(): ProbePath?
    /** Подписка на смену сетей; возвращает отписку. [onChange] вызывается через [main]. */
    fun watch(main: Handler, onChange: () -> Unit): () -> Unit
}
