/*
 * Plain stand-in for org.webrtc.RTCStats of the WebRTC Android library, written from this
 * project's callers: one entry of a stats report, its type ("outbound-rtp", "candidate-pair"...)
 * and its members by name.
 */
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final String type;
  private final Map<String, Object> members;

  RTCStats(String type, Map<String, Object> members) {
    this.type = type;
    this.members = members;
  }

  public String getType() {
    return type;
  }

  public Map<String, Object> getMembers() {
    return members;
  }
}
