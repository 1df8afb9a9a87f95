/*
 * Plain stand-in for org.webrtc.RTCStatsCollectorCallback of the WebRTC Android library, written
 * from this project's callers: receives the report of PeerConnection.getStats.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
