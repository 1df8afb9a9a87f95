/*
 * One VPN-bypass probe: asks the TURN node's STUN service for our mapped address once through the
 * physical network and once through the VPN tunnel, for each address family the node has, and
 * compares the answers with VpnProbeRule.outcome. Every question runs on its own thread with the
 * resends of VpnProbeTuning and ends at the timeout; cancel closes the sockets so the threads end
 * at once. The clock only measures probe_ms.
 */
package galledor.messenger.core

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Collections

/** Проба обхода VPN: один прогон по цели [VpnProbeTarget]. */
internal class VpnProbe(
    private val env: VpnProbeEnv,
    private val timeoutMs: Long,
    private val clock: () -> Long,
) {
    /** Отказ в привязке к физической сети: спрашивали через её адрес без привязки. */
    @Volatile
    var physBindRefused = false
        private set

    /** Ошибки прогона — для строки журнала. */
    val errors: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Volatile
    private var cancelled = false
    private val sockets = Collections.synchronizedList(mutableListOf<DatagramSocket>())
    private val random = SecureRandom()

    fun cancel() {
        cancelled = true
        synchronized(sockets) { sockets.forEach { it.close() } }
    }

    fun run(t: VpnProbeTarget?): ProbeResult {
        val started = clock()
        val tunnel = env.tunnel()
        val phys = env.physical()
        var resolveError = false
        var physA = PathAnswers()
        var tunA = PathAnswers()
        if (t != null && tunnel != null && phys != null) {
            val targets = try {
                env.resolve(t.host).orEmpty()
            } catch (e: UnknownHostException) {
                errors.add("адрес ${t.host} не найден")
                resolveError = true
                emptyList()
            }.groupBy { IpFamily.of(it) }.mapValues { InetSocketAddress(it.value.first(), t.port) }
            val p = ask("физ", phys, targets)
            val v = ask("туннель", tunnel, targets)
            physA = p.get()
            tunA = v.get()
            physBindRefused = phys.bindRefused
        }
        val (bypass, why) = VpnProbeRule.outcome(t != null, tunnel != null, phys != null, resolveError, physA, tunA)
        return ProbeResult(bypass, why, t?.node ?: "-", clock() - started)
    }

    /** Ответы пути по семействам; [Answers.get] ждёт все вопросы этого пути. */
    private fun ask(name: String, path: ProbePath, targets: Map<IpFamily, InetSocketAddress>): Answers {
        val a = Answers()
        for ((f, to) in targets) {
            val th = Thread({
                try {
                    val s = path.open(f)
                    if (s != null) {
                        sockets.add(s)
                        if (cancelled) s.close()
                        try {
                            query(s, to)?.let { synchronized(a.map) { a.map[f] = it } }
                        } finally {
                            s.close()
                        }
                    }
                } catch (e: IOException) {
                    if (!cancelled) {
                        errors.add("$name ${f.name.lowercase()}: ${e.javaClass.simpleName} ${e.message}")
                        a.error = true
                    }
                }
            }, "vpn-probe-$name")
            th.isDaemon = true
            th.start()
            a.threads += th
        }
        return a
    }

    private class Answers {
        val map = HashMap<IpFamily, InetAddress>()
        @Volatile var error = false
        val threads = mutableListOf<Thread>()
        fun get(): PathAnswers {
            threads.forEach { it.join() }
            return PathAnswers(synchronized(map) { HashMap(map) }, error)
        }
    }

    /** Binding Request с повторами в моменты RESEND_AT_MS; ждёт не дольше [timeoutMs]. */
    private fun query(s: DatagramSocket, to: InetSocketAddress): InetAddress? {
        val tx = ByteArray(12).also { random.nextBytes(it) }
        val req = DatagramPacket(Stun.request(tx), 20, to)
        val buf = ByteArray(1500)
        // Waiting runs on real time, so a replaced clock cannot stall the probe.
        val start = System.nanoTime()
        var next = 0
        while (!cancelled) {
            val now = (System.nanoTime() - start) / 1_000_000
            if (now >= timeoutMs) return null
            val resend = VpnProbeTuning.RESEND_AT_MS
            if (next < resend.size && now >= resend[next]) {
                s.send(req)
                next++
                continue
            }
            val until = minOf(timeoutMs, resend.getOrNull(next) ?: timeoutMs)
            s.soTimeout = (until - now).coerceAtLeast(1).toInt()
            val got = DatagramPacket(buf, buf.size)
            try {
                s.receive(got)
            } catch (e: SocketTimeoutException) {
                continue
            }
            Stun.mappedAddress(buf, got.length, tx)?.let { return it }
        }
        return null
    }
}
