/*
 * Plain stand-in for org.webrtc.VideoEncoderFactory of the WebRTC Android library, written from
 * this project's callers: the codecs a factory can encode, which decide what a connection may send.
 */
package org.webrtc;

public interface VideoEncoderFactory {
  VideoCodecInfo[] getSupportedCodecs();
}
