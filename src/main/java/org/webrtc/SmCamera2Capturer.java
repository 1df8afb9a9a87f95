/*
 * Captures camera video through Android's Camera2 service: the constructor looks up the system
 * camera manager once, and each session request passes that shared manager, with the asked-for
 * size and frame rate, to SmCamera2Session.create.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public class SmCamera2Capturer extends CameraCapturer {
   private final CameraManager cameraManager;

   public SmCamera2Capturer(Context context, String cameraName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
      super(cameraName, eventsHandler, new Camera2Enumerator(context));
      // "camera" is the CAMERA_SERVICE name, so this cast yields the Camera2 manager.
      this.cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
   }

   @Override
   protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback, CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, String cameraName, int width, int height, int framerate) {
      SmCamera2Session.create(createSessionCallback, events, applicationContext, this.cameraManager, surfaceTextureHelper, cameraName, width, height, framerate);
   }
}
