/*
 * Plain stand-in for org.webrtc.HardwareVideoEncoderFactory of the WebRTC Android library, written
 * from this project's callers: the codecs for which the system's MediaCodec list has a hardware
 * encoder (VP8 only when Intel VP8 is enabled; H.264 also as High profile when that is enabled).
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  static final String VP8_MIME = "video/x-vnd.on2.vp8";
  static final String VP9_MIME = "video/x-vnd.on2.vp9";
  static final String H264_MIME = "video/avc";

  private final boolean enableIntelVp8Encoder;
  private final boolean enableH264HighProfile;

  public HardwareVideoEncoderFactory(
      EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>();
    if (enableIntelVp8Encoder && hasCodec(VP8_MIME, true, true)) codecs.add(codec("VP8", null));
    if (hasCodec(VP9_MIME, true, true)) codecs.add(codec("VP9", null));
    if (hasCodec(H264_MIME, true, true)) {
      if (enableH264HighProfile) codecs.add(codec("H264", "640c1f"));
      codecs.add(codec("H264", "42e01f"));
    }
    return codecs.toArray(new VideoCodecInfo[0]);
  }

  /** Whether the system lists an encoder (or decoder) for mime, optionally hardware-accelerated only. */
  static boolean hasCodec(String mime, boolean encoder, boolean hardwareOnly) {
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (info.isEncoder() != encoder || (hardwareOnly && !info.isHardwareAccelerated())) continue;
      for (String type : info.getSupportedTypes()) {
        if (type.equalsIgnoreCase(mime)) return true;
      }
    }
    return false;
  }

  /** A codec with its SDP parameters; profileLevelId marks an H.264 profile. */
  static VideoCodecInfo codec(String name, String profileLevelId) {
    Map<String, String> params = new HashMap<>();
    if (profileLevelId != null) {
      params.put("level-asymmetry-allowed", "1");
      params.put("packetization-mode", "1");
      params.put("profile-level-id", profileLevelId);
    }
    return new VideoCodecInfo(name, params);
  }
}
