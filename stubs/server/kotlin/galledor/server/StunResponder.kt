/*
 * Part of the plain stand-in for the messenger's server (see MessengerServer.kt): a STUN binding
 * responder on UDP 127.0.0.1, for the client's VPN probe (Stun.kt). It answers a Binding Request with
 * a Binding Success carrying XOR-MAPPED-ADDRESS (RFC 5389) of the sender; anything else is dropped.
 */
package galledor.server

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

class StunResponder(private val port: Int) {
    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", port))

    fun start() {
        Thread({
            val buf = ByteArray(1500)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (e: Exception) { break }
                answer(buf, p.length, p.socketAddress as InetSocketAddress)?.let {
                    socket.send(DatagramPacket(it, it.size, p.socketAddress))
                }
            }
        }, "stun").apply { isDaemon = true }.start()
    }

    fun stop() = socket.close()

    companion object {
        private const val MAGIC = 0x2112A442

        fun answer(b: ByteArray, len: Int, from: InetSocketAddress): ByteArray? {
            if (len < 20 || b[0].toInt() != 0 || b[1].toInt() != 1) return null
            if (int(b, 4) != MAGIC) return null
            val addr = from.address.address
            if (addr.size != 4) return null
            val out = ByteArray(32)
            out[1] = 0x01; out[0] = 0x01 // Binding Success 0x0101
            out[3] = 12                  // one attribute of 4 + 8 bytes
            b.copyInto(out, 4, 4, 20)    // magic cookie and transaction id
            out[21] = 0x20               // XOR-MAPPED-ADDRESS
            out[23] = 8
            out[25] = 0x01               // IPv4
            val xport = from.port xor (MAGIC ushr 16)
            out[26] = (xport shr 8).toByte(); out[27] = xport.toByte()
            for (i in 0 until 4) out[28 + i] = (addr[i].toInt() xor (MAGIC shr (24 - 8 * i))).toByte()
            return out
        }

        private fun int(b: ByteArray, i: Int): Int =
            (0 until 4).fold(0) { acc, k -> (acc shl 8) or (b[i + k].toInt() and 0xff) }
    }
}
