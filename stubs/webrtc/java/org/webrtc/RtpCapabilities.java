/*
 * Plain stand-in for org.webrtc.RtpCapabilities of the WebRTC Android library, written from this
 * project's callers: the codecs a connection supports for one media kind, each with the payload
 * type, clock rate and format parameters it is offered with in SDP.
 */
package org.webrtc;

import java.util.List;
import java.util.Map;

public class RtpCapabilities {
  public static class CodecCapability {
    final int preferredPayloadType;
    final String name;
    final int clockRate;
    final Integer numChannels;
    public final Map<String, String> parameters;
    public final String mimeType;

    CodecCapability(int preferredPayloadType, String name, MediaStreamTrack.MediaType kind,
        int clockRate, Integer numChannels, Map<String, String> parameters) {
      this.preferredPayloadType = preferredPayloadType;
      this.name = name;
      this.clockRate = clockRate;
      this.numChannels = numChannels;
      this.parameters = parameters;
      this.mimeType = (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio/" : "video/") + name;
    }

    /** Same codec: name and clock rate, and for H.264 the same packetization mode and profile. */
    boolean sameCodec(CodecCapability o) {
      if (!name.equalsIgnoreCase(o.name) || clockRate != o.clockRate) return false;
      if (!name.equalsIgnoreCase("H264")) return true;
      return same(parameters.get("packetization-mode"), o.parameters.get("packetization-mode"))
          && same(profile(parameters), profile(o.parameters));
    }

    private static boolean same(String a, String b) {
      return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static String profile(Map<String, String> p) {
      String id = p.get("profile-level-id");
      return id == null || id.length() < 4 ? id : id.substring(0, 4);
    }
  }

  public List<CodecCapability> codecs;

  RtpCapabilities(List<CodecCapability> codecs) {
    this.codecs = codecs;
  }
}
