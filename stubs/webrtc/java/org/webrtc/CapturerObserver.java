/*
 * Plain stand-in for org.webrtc.CapturerObserver of the WebRTC Android library, written from this
 * project's callers: what a capturer reports to its video source.
 */
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
