/*
 * Plain stand-in for org.webrtc.SurfaceViewRenderer of the WebRTC Android library, written from
 * this project's callers: a SurfaceView that video tracks can hand frames to. It draws nothing,
 * since the stand-in has no media, so mirroring, scaling and clearing change nothing.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void setMirror(boolean mirror) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void clearImage() {}

  @Override
  public void onFrame(VideoFrame frame) {}
}
