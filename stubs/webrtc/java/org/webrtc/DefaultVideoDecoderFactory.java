/*
 * Plain stand-in for org.webrtc.DefaultVideoDecoderFactory of the WebRTC Android library, written
 * from this project's callers: the codecs a connection can receive, the built-in software VP8 and
 * VP9 plus H.264 when the system lists a decoder for it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}

  List<VideoCodecInfo> getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>();
    codecs.add(HardwareVideoEncoderFactory.codec("VP8", null));
    codecs.add(HardwareVideoEncoderFactory.codec("VP9", null));
    if (HardwareVideoEncoderFactory.hasCodec(HardwareVideoEncoderFactory.H264_MIME, false, false)) {
      codecs.add(HardwareVideoEncoderFactory.codec("H264", "42e01f"));
    }
    return codecs;
  }
}
