/*
 * Plain stand-in for org.webrtc.VideoFrame of the WebRTC Android library, written from this
 * project's callers: a frame's buffer (of which the size is read), its rotation in degrees and its
 * capture time. No pixels are held.
 */
package org.webrtc;

public class VideoFrame {
  public interface Buffer {
    int getWidth();

    int getHeight();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }
}
