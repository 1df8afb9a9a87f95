/*
 * Plain stand-in for org.webrtc.IceCandidate of the WebRTC Android library, written from this
 * project's callers: one candidate line with the media section it belongs to. serverUrl names the
 * STUN/TURN server a gathered candidate came from ("" for a host candidate).
 */
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;
  public final String serverUrl;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this(sdpMid, sdpMLineIndex, sdp, "");
  }

  IceCandidate(String sdpMid, int sdpMLineIndex, String sdp, String serverUrl) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
    this.serverUrl = serverUrl;
  }
}
