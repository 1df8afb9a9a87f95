/*
 * Plain stand-in for org.webrtc.VideoCapturer of the WebRTC Android library, written from this
 * project's callers: a source of frames that is started, stopped and disposed.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void dispose();
}
