/*
 * What one network path answered in a VPN probe: the mapped address per address family, and
 * whether the path failed with an error.
 */
package galledor.messenger.core

import java.net.InetAddress

/** Ответы одного пути пробы: адрес, под которым нас видит сервер, по семействам. */
data class PathAnswers(
    val answers: Map<IpFamily, InetAddress> = emptyMap(),
    val error: Boolean = false,
)
