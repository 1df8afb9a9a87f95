/*
 * Plain stand-in for org.webrtc.RTCStatsReport of the WebRTC Android library, written from this
 * project's callers: the stats entries of one getStats call by id, and when it was taken.
 */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final double timestampUs;
  private final Map<String, RTCStats> stats;

  RTCStatsReport(double timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = stats;
  }

  public double getTimestampUs() {
    return timestampUs;
  }

  public Map<String, RTCStats> getStatsMap() {
    return stats;
  }
}
