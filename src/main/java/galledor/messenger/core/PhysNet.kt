/*
 * Pairs each physical network kind with the WebRTC adapter type it corresponds to, read through
 * adapter.
 */
package galledor.messenger.core

import org.webrtc.PeerConnection

/** Физическая сеть и соответствующий ей тип адаптера WebRTC. */
enum class PhysNet(val adapter: PeerConnection.AdapterType) {
    WIFI(PeerConnection.AdapterType.WIFI),
    CELLULAR(PeerConnection.AdapterType.CELLULAR),
    ETHERNET(PeerConnection.AdapterType.ETHERNET),
}
