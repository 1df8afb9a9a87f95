/*
 * Plain stand-in for org.webrtc.SdpObserver of the WebRTC Android library, written from this
 * project's callers: results of createOffer/createAnswer and of setting a description, delivered
 * on the factory's signalling thread.
 */
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
