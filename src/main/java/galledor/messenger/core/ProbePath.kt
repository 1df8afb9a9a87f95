/*
 * A fun interface: a lambda supplies open, and bindRefused stays false unless an implementing
 * class overrides it.
 */
package galledor.messenger.core

import java.net.DatagramSocket
import java.net.SocketException
import java.net.UnknownHostException

/** Путь для пробоя: открывает UDP-сокет для заданного семейства адресов. */
fun interface ProbePath {
    /** По умолчанию `false`. */
    val bindRefused: Boolean
        get() = false

    @Throws(SocketException::class, UnknownHostException::class)
    fun open(f: IpFamily): DatagramSocket?
}
