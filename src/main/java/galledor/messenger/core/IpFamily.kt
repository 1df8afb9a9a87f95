/*
 * Sorts an InetAddress into v4 or v6 by its runtime class.
 */
package galledor.messenger.core

import java.net.Inet6Address
import java.net.InetAddress

/**
 * Address family of an [InetAddress]: v6 for [Inet6Address], v4 otherwise.
 */
enum class IpFamily {
    V4, V6;

    companion object {
        /**
         * Any address that is not an Inet6Address counts as V4.
         */
        fun of(a: InetAddress): IpFamily =
            if (a is Inet6Address) V6 else V4
    }
}
