/*
 * Plain stand-in for org.webrtc.SessionDescription of the WebRTC Android library, written from this
 * project's callers: an SDP text together with its type.
 */
package org.webrtc;

public class SessionDescription {
  public enum Type { OFFER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
