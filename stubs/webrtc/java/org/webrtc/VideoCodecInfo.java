/*
 * Plain stand-in for org.webrtc.VideoCodecInfo of the WebRTC Android library, written from this
 * project's callers: a video codec's name ("VP8", "H264"...) and its SDP format parameters.
 */
package org.webrtc;

import java.util.Map;

public class VideoCodecInfo {
  public final String name;
  final Map<String, String> params;

  VideoCodecInfo(String name, Map<String, String> params) {
    this.name = name;
    this.params = params;
  }
}
