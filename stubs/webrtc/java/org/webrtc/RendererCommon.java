/*
 * Plain stand-in for org.webrtc.RendererCommon of the WebRTC Android library, written from this
 * project's callers: the scaling choices of a renderer and the type of its (here never used)
 * event listener.
 */
package org.webrtc;

public class RendererCommon {
  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

  /** The project passes null; the stand-in renderer draws nothing and so reports nothing. */
  public interface RendererEvents {}
}
