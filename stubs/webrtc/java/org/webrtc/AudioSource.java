/*
 * Plain stand-in for org.webrtc.AudioSource of the WebRTC Android library, written from this
 * project's callers. The microphone is a device: this source holds nothing to release.
 */
package org.webrtc;

public class AudioSource {
  AudioSource() {}

  public void dispose() {}
}
