/*
 * Plain stand-in for org.webrtc.CandidatePairChangeEvent of the WebRTC Android library, written
 * from this project's callers, which only take the event as the signal that ICE selected another
 * candidate pair (the pair itself is read from getStats).
 */
package org.webrtc;

public final class CandidatePairChangeEvent {
  CandidatePairChangeEvent() {}
}
