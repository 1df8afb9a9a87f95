/*
 * Plain stand-in for org.webrtc.MediaStreamTrack of the WebRTC Android library, written from this
 * project's callers: a track of one kind ("audio" or "video") that can be enabled, disabled and
 * disposed. It carries no media.
 */
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  final String id;
  private final String kind;
  volatile boolean enabled = true;
  volatile boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String kind() {
    return kind;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public void dispose() {
    disposed = true;
  }
}
