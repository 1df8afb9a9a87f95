/*
 * Plain stand-in for org.webrtc.RtpReceiver of the WebRTC Android library, written from this
 * project's callers: the receiving side of a transceiver and its remote track.
 */
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
