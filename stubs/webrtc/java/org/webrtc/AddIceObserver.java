/*
 * Plain stand-in for org.webrtc.AddIceObserver of the WebRTC Android library, written from this
 * project's callers: the result of PeerConnection.addIceCandidate(candidate, observer).
 */
package org.webrtc;

public interface AddIceObserver {
  void onAddSuccess();

  void onAddFailure(String error);
}
