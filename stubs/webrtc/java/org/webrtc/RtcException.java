/*
 * Plain stand-in for org.webrtc.RtcException of the WebRTC Android library, written from this
 * project's callers: the error carried by an RtcError, read for its message.
 */
package org.webrtc;

public class RtcException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  RtcException(String message) {
    super(message);
  }
}
