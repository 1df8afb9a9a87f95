/*
 * Plain stand-in for org.webrtc.audio.JavaAudioDeviceModule of the WebRTC Android library, written
 * from this project's callers. The microphone and speaker are devices: the stand-in records and
 * plays nothing, so the recording error callback it is given is never called.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
  /** Kinds of recording start failure; the stand-in starts no recording, so it reports none. */
  public enum AudioRecordStartErrorCode {}

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    Builder() {}

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  private JavaAudioDeviceModule() {}
}
