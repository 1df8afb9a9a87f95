/*
 * Plain stand-in for org.webrtc.VideoSink of the WebRTC Android library, written from this
 * project's callers: something a video track hands frames to.
 */
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
