/*
 * Plain stand-in for org.webrtc.RtpSender of the WebRTC Android library, written from this
 * project's callers: the sending side of a transceiver, its track and its parameters. setParameters
 * checks the values as the library does (same number of encodings, scale at least 1, no negative
 * frame rate or bitrate, positive priority) and, when they pass, they govern what the sender sends.
 * The sent counters behind getStats live here.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
  final PeerConnection pc;
  MediaStreamTrack track;
  private RtpParameters parameters;
  // Counters for getStats, advanced by PeerConnection while the connection is up.
  double bytesSent;
  double packetsSent;
  long countedUntilNs = System.nanoTime();

  RtpSender(PeerConnection pc, MediaStreamTrack track) {
    this.pc = pc;
    this.track = track;
    List<RtpParameters.Encoding> encodings = new ArrayList<>();
    encodings.add(new RtpParameters.Encoding());
    parameters = new RtpParameters(encodings);
  }

  public MediaStreamTrack track() {
    return track;
  }

  public RtpParameters getParameters() {
    synchronized (PeerConnection.LOCK) {
      return parameters.copy();
    }
  }

  public boolean setParameters(RtpParameters p) {
    synchronized (PeerConnection.LOCK) {
      if (pc.isClosed() || p.encodings.size() != parameters.encodings.size()) return false;
      for (RtpParameters.Encoding e : p.encodings) {
        if (e.scaleResolutionDownBy != null && e.scaleResolutionDownBy < 1.0) return false;
        if (e.maxFramerate != null && e.maxFramerate < 0) return false;
        if (e.maxBitrateBps != null && e.maxBitrateBps < 0) return false;
        if (e.bitratePriority <= 0) return false;
      }
      // What was sent so far is counted under the old parameters.
      pc.countSent(System.nanoTime());
      parameters = p.copy();
      return true;
    }
  }

  /** The parameters in force, for the sending rate (caller holds PeerConnection.LOCK). */
  RtpParameters current() {
    return parameters;
  }
}
