/*
 * Plain stand-in for org.webrtc.AudioTrack of the WebRTC Android library, written from this
 * project's callers: an audio track (local from the factory, or a receiver's remote one).
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, "audio");
  }
}
