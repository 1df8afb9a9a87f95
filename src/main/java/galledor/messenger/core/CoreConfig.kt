/*
 * Holds the default signaling address and maps a ws/wss URL to its http/https origin, keeping the
 * host and any explicit port and dropping the path.
 */
package galledor.messenger.core

import java.net.URI

/** Глобальные настройки подключения ядра к серверу. */
object CoreConfig {

    /**
     * Адрес WebSocket-сигнализации по умолчанию. The JVM system property `galledor.signaling`, when
     * set, points it elsewhere (the stub server on this machine in tests and the start command).
     */
    val signalingUrl: String get() = System.getProperty("galledor.signaling") ?: "wss://api.messenger.example/ws"

    /**
     * Базовый HTTP(S) origin по WebSocket URL.
     * `ws://host:port/ws` → `http://host:port`; `wss://host/ws` → `https://host`.
     */
    fun httpBase(signaling: String = signalingUrl): String {
        val u = URI(signaling)
        require(u.scheme == "ws" || u.scheme == "wss") { "адрес сигнализации не ws/wss: $signaling" }
        val proto = if (u.scheme == "ws") "http" else "https"
        // URI gives -1 when no port is written, so the port is then left out.
        val port = if (u.port == -1) "" else ":${u.port}"
        return "$proto://${u.host}$port"
    }
}
