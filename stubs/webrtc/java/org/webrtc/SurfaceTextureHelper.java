/*
 * Plain stand-in for org.webrtc.SurfaceTextureHelper of the WebRTC Android library, written from
 * this project's callers: the capture thread (a HandlerThread) and the SurfaceTexture a camera
 * draws into. Turning that texture into frames needs OpenGL, which the stand-in does not have, so
 * no frame ever reaches a listener.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  private SurfaceTexture surfaceTexture;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public Handler getHandler() {
    return handler;
  }

  public synchronized SurfaceTexture getSurfaceTexture() {
    if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
    return surfaceTexture;
  }

  public void setTextureSize(int width, int height) {
    getSurfaceTexture().setDefaultBufferSize(width, height);
  }

  public void startListening(VideoSink listener) {}

  public void stopListening() {}

  public synchronized void dispose() {
    if (surfaceTexture != null) surfaceTexture.release();
    surfaceTexture = null;
    thread.quitSafely();
  }
}
