/*
 * Plain stand-in for org.webrtc.MediaStream of the WebRTC Android library, written from this
 * project's callers, which only receive it in PeerConnection.Observer callbacks and read nothing
 * from it.
 */
package org.webrtc;

public class MediaStream {
  MediaStream() {}
}
