/*
 * Plain stand-in for org.webrtc.VideoTrack of the WebRTC Android library, written from this
 * project's callers: a video track that hands the frames its source delivers to its sinks while it
 * is enabled. A remote (receiver) track has no source here, so its sinks get no frames.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private VideoSource source;

  VideoTrack(String id, VideoSource source) {
    super(id, "video");
    this.source = source;
  }

  public void addSink(VideoSink sink) {
    if (!sinks.contains(sink)) sinks.add(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  void deliver(VideoFrame frame) {
    if (!enabled || disposed) return;
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  @Override
  public void dispose() {
    super.dispose();
    sinks.clear();
    if (source != null) source.removeTrack(this);
    source = null;
  }
}
