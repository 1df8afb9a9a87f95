/*
 * Plain stand-in for org.webrtc.EglBase of the WebRTC Android library, written from this project's
 * callers. No OpenGL context is made: the stand-in renders and encodes nothing, so the context is
 * only the token that renderers, codec factories and texture helpers are given.
 */
package org.webrtc;

public class EglBase {
  public interface Context {}

  private final Context context = new Context() {};

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }
}
