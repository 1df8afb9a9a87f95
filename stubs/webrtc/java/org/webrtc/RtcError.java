/*
 * Plain stand-in for org.webrtc.RtcError of the WebRTC Android library, written from this
 * project's callers: the outcome of RtpTransceiver.setCodecPreferences.
 */
package org.webrtc;

public class RtcError {
  private final RtcException error;

  RtcError(RtcException error) {
    this.error = error;
  }

  public boolean isError() {
    return error != null;
  }

  public RtcException error() {
    return error;
  }
}
