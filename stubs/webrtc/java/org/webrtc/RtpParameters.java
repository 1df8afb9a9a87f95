/*
 * Plain stand-in for org.webrtc.RtpParameters of the WebRTC Android library, written from this
 * project's callers: a sender's encodings (active flag, priorities, bitrate, frame-rate and
 * resolution limits) and its degradation preference. getParameters hands out copies.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { MAINTAIN_RESOLUTION }

  public static class Encoding {
    public boolean active = true;
    public double bitratePriority = 1.0;
    public int networkPriority = 1;
    public Integer maxBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;

    Encoding() {}

    Encoding copy() {
      Encoding e = new Encoding();
      e.active = active;
      e.bitratePriority = bitratePriority;
      e.networkPriority = networkPriority;
      e.maxBitrateBps = maxBitrateBps;
      e.maxFramerate = maxFramerate;
      e.scaleResolutionDownBy = scaleResolutionDownBy;
      return e;
    }
  }

  public DegradationPreference degradationPreference;
  public final List<Encoding> encodings;

  RtpParameters(List<Encoding> encodings) {
    this.encodings = encodings;
  }

  RtpParameters copy() {
    List<Encoding> list = new ArrayList<>();
    for (Encoding e : encodings) list.add(e.copy());
    RtpParameters p = new RtpParameters(list);
    p.degradationPreference = degradationPreference;
    return p;
  }
}
