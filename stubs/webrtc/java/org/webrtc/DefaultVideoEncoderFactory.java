/*
 * Plain stand-in for org.webrtc.DefaultVideoEncoderFactory of the WebRTC Android library, written
 * from this project's callers: the hardware encoders' codecs followed by the built-in software
 * ones (VP8, VP9) that hardware does not already cover.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  private final HardwareVideoEncoderFactory hardware;

  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    hardware = new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>();
    for (VideoCodecInfo c : hardware.getSupportedCodecs()) codecs.add(c);
    for (String software : new String[] {"VP8", "VP9"}) {
      boolean covered = false;
      for (VideoCodecInfo c : codecs) covered |= c.name.equals(software);
      if (!covered) codecs.add(HardwareVideoEncoderFactory.codec(software, null));
    }
    return codecs.toArray(new VideoCodecInfo[0]);
  }
}
