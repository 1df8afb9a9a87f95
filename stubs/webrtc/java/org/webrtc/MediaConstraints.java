/*
 * Plain stand-in for org.webrtc.MediaConstraints of the WebRTC Android library, written from this
 * project's callers: the mandatory key/value options of createOffer/createAnswer
 * (OfferToReceiveAudio, OfferToReceiveVideo, IceRestart).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    final String key;
    final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();

  /** True when a mandatory entry sets key to "true". */
  boolean isTrue(String key) {
    for (KeyValuePair p : mandatory) {
      if (p.key.equals(key)) return "true".equals(p.value);
    }
    return false;
  }
}
