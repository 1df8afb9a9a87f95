/*
 * Plain stand-in for org.webrtc.VideoSource of the WebRTC Android library, written from this
 * project's callers: its capturer observer passes every captured frame to the video tracks made
 * from this source.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
  private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {}

    @Override
    public void onCapturerStopped() {}

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      for (VideoTrack track : tracks) track.deliver(frame);
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  void addTrack(VideoTrack track) {
    tracks.add(track);
  }

  void removeTrack(VideoTrack track) {
    tracks.remove(track);
  }

  public void dispose() {
    tracks.clear();
  }
}
