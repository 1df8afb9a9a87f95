/*
 * Opens a probe's UDP socket on a source address and binds it to its network through the given
 * bind step. A refused binding is reported: the physical path keeps its socket, which then asks
 * through the physical network's address alone, while a tunnel path that cannot be bound has no
 * socket.
 */
package galledor.messenger.core

import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException

/** Открытие сокета пробы на адресе сети с привязкой к самой сети. */
internal object PathOpen {
    /** Сокет (или null) и был ли отказ в привязке к сети. */
    class Opened(val socket: DatagramSocket?, val refused: Boolean)

    /** [src] — адрес семейства [f] в этой сети. */
    @Throws(SocketException::class)
    fun open(f: IpFamily, src: InetAddress, physical: Boolean, bind: (DatagramSocket) -> Unit): Opened {
        val s = DatagramSocket(InetSocketAddress(src, 0))
        return try {
            bind(s)
            Opened(s, refused = false)
        } catch (e: IOException) {
            refused(s, physical)
        } catch (e: SecurityException) {
            refused(s, physical)
        }
    }

    private fun refused(s: DatagramSocket, physical: Boolean): Opened {
        if (physical) return Opened(s, refused = true)
        s.close()
        return Opened(null, refused = true)
    }
}
