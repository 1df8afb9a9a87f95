/*
 * Plain stand-in for org.webrtc.CameraEnumerationAndroid of the WebRTC Android library, written
 * from this project's callers: a camera frame-rate range, and the library's pick of the range
 * closest to a requested rate. As in the library, that pick reads ranges in thousandths of a frame
 * per second: it prefers the range whose top is nearest the request, then the lower bottom.
 */
package org.webrtc;

import java.util.List;

public class CameraEnumerationAndroid {
  public static class CaptureFormat {
    public static class FramerateRange {
      public int min;
      public int max;

      public FramerateRange(int min, int max) {
        this.min = min;
        this.max = max;
      }
    }
  }

  public static CaptureFormat.FramerateRange getClosestSupportedFramerateRange(
      List<CaptureFormat.FramerateRange> supportedFramerates, int requestedFps) {
    CaptureFormat.FramerateRange best = null;
    for (CaptureFormat.FramerateRange r : supportedFramerates) {
      if (best == null) {
        best = r;
        continue;
      }
      int diff = Math.abs(requestedFps * 1000 - r.max);
      int bestDiff = Math.abs(requestedFps * 1000 - best.max);
      if (diff < bestDiff || (diff == bestDiff && r.min < best.min)) best = r;
    }
    return best;
  }
}
