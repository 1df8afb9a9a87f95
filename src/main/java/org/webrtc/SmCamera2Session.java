/*
 * One Camera2 capture session of SmCamera2Capturer. It reads the camera's characteristics from the
 * shared CameraManager, lets CameraFps.forSession pick the frame-rate range (in the camera's own
 * units, so the range goes back to the camera as it came) and takes the output size nearest to the
 * request. It then opens the camera, points a repeating request at the SurfaceTextureHelper's
 * texture and passes every frame on, turned to the display orientation, to the capturer's events.
 * Everything runs on the thread that creates the session, the capturer's camera thread. A failure
 * before the session is running goes to the create callback; a later one goes to the events.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;
import galledor.messenger.core.CameraFps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Building an instance starts the whole open sequence. The outcome arrives through the callbacks,
 * never as a return value.
 */
class SmCamera2Session implements CameraSession {
  /**
   * This handler is bound to the creating thread's Looper. Camera and session callbacks are posted
   * to it, so every field below is read and written on that one thread without locks.
   */
  private final Handler cameraThreadHandler;
  private final CreateSessionCallback callback;
  private final Events events;
  private final Context applicationContext;
  private final CameraManager cameraManager;
  private final SurfaceTextureHelper surfaceTextureHelper;
  private final String cameraId;
  private final int width;
  private final int height;
  private final int framerate;

  /**
   * These fields are filled in by start() before openCamera, and the callbacks read them
   * afterwards.
   */
  private boolean isCameraFrontFacing;
  private int sensorOrientation;
  private Size captureSize;
  private CameraEnumerationAndroid.CaptureFormat.FramerateRange fpsRange;
  private CameraDevice cameraDevice;
  private CameraCaptureSession captureSession;
  private Surface surface;
  /**
   * Once true, stopped never goes back to false. Callbacks that arrive late check it and close
   * whatever they were handed.
   */
  private boolean stopped;

  static void create(CreateSessionCallback callback, Events events, Context applicationContext,
      CameraManager cameraManager, SurfaceTextureHelper surfaceTextureHelper, String cameraId,
      int width, int height, int framerate) {
    new SmCamera2Session(callback, events, applicationContext, cameraManager, surfaceTextureHelper,
        cameraId, width, height, framerate);
  }

  private SmCamera2Session(CreateSessionCallback callback, Events events, Context applicationContext,
      CameraManager cameraManager, SurfaceTextureHelper surfaceTextureHelper, String cameraId,
      int width, int height, int framerate) {
    // This needs the calling thread to have a Looper, because every callback runs on it.
    this.cameraThreadHandler = new Handler(Looper.myLooper());
    this.callback = callback;
    this.events = events;
    this.applicationContext = applicationContext;
    this.cameraManager = cameraManager;
    this.surfaceTextureHelper = surfaceTextureHelper;
    this.cameraId = cameraId;
    this.width = width;
    this.height = height;
    this.framerate = framerate;
    start();
  }

  private void start() {
    CameraCharacteristics characteristics;
    try {
      characteristics = cameraManager.getCameraCharacteristics(cameraId);
    } catch (CameraAccessException | IllegalArgumentException e) {
      reportError("getCameraCharacteristics(): " + e.getMessage());
      return;
    }
    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
    // A missing LENS_FACING value counts as back-facing. This affects both the fps choice and the
    // mirroring in frameOrientation.
    isCameraFrontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    // A missing sensor orientation counts as 0 degrees.
    sensorOrientation = orientation == null ? 0 : orientation;

    Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
    // Missing or empty fps ranges or sizes end the start here. captureSession is still null and
    // stopped is still false, so reportError sends this to callback.onFailure.
    if (fpsRanges == null || fpsRanges.length == 0 || sizes == null || sizes.length == 0) {
      reportError("No supported capture formats.");
      return;
    }
    List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> ranges = new ArrayList<>();
    for (Range<Integer> r : fpsRanges) {
      // The bounds are copied unchanged, so the chosen range can go back into the request in the
      // same units.
      ranges.add(new CameraEnumerationAndroid.CaptureFormat.FramerateRange(r.getLower(), r.getUpper()));
    }
    fpsRange = CameraFps.forSession(ranges, framerate, isCameraFrontFacing);
    captureSize = sizes[0];
    // The nearest size is found by the sum of the width and height differences, and the strict <
    // keeps the earlier size on a tie. For a 1280×720 request, 1920×1080 scores 640+360 = 1000 and
    // 1280×960 scores 0+240 = 240, so 1280×960 wins.
    for (Size s : sizes) {
      if (Math.abs(s.getWidth() - width) + Math.abs(s.getHeight() - height)
          < Math.abs(captureSize.getWidth() - width) + Math.abs(captureSize.getHeight() - height)) {
        captureSize = s;
      }
    }

    // onCameraOpening is reported before openCamera, so events see the opening even when the open
    // throws right away.
    events.onCameraOpening();
    try {
      cameraManager.openCamera(cameraId, new CameraStateCallback(), cameraThreadHandler);
    } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
      reportError("Failed to open camera: " + e);
    }
  }

  private class CameraStateCallback extends CameraDevice.StateCallback {
    @Override
    public void onOpened(CameraDevice camera) {
      // The device is stored first, so a stop that came while the camera was opening can close it
      // here and drop it.
      cameraDevice = camera;
      if (stopped) {
        camera.close();
        cameraDevice = null;
        return;
      }
      // The texture is sized to captureSize before the Surface wraps it, so the camera's output
      // matches the chosen size.
      surfaceTextureHelper.setTextureSize(captureSize.getWidth(), captureSize.getHeight());
      surface = new Surface(surfaceTextureHelper.getSurfaceTexture());
      try {
        camera.createCaptureSession(Collections.singletonList(surface), new CaptureSessionCallback(), cameraThreadHandler);
      } catch (CameraAccessException e) {
        reportError("Failed to create capture session. " + e);
      }
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
      // A disconnect before the session is configured, and not caused by stop(), is a start
      // failure for the create callback. A later disconnect goes to events instead.
      boolean startFailure = captureSession == null && !stopped;
      stopped = true;
      stopInternal();
      if (startFailure) callback.onFailure(FailureType.DISCONNECTED, "Camera disconnected / evicted.");
      else events.onCameraDisconnected(SmCamera2Session.this);
    }

    @Override
    public void onError(CameraDevice camera, int errorCode) {
      reportError("Camera device error " + errorCode);
    }

    @Override
    public void onClosed(CameraDevice camera) {
      // This reports every close of the device, including the one that stop() triggers.
      events.onCameraClosed(SmCamera2Session.this);
    }
  }

  private class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    @Override
    public void onConfigured(CameraCaptureSession session) {
      // A stop that arrived while the session was being configured closes the new session without
      // starting capture.
      if (stopped) {
        session.close();
        return;
      }
      try {
        CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        // The chosen fps range goes back to the camera in the same units it was read in.
        request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fpsRange.min, fpsRange.max));
        request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        // Auto-exposure is on and unlocked, so exposure keeps adjusting within the chosen fps
        // range.
        request.set(CaptureRequest.CONTROL_AE_LOCK, false);
        request.addTarget(surface);
        session.setRepeatingRequest(request.build(), null, cameraThreadHandler);
      } catch (CameraAccessException e) {
        // The session is closed here because it is not yet stored in captureSession.
        // captureSession is still null, so reportError treats this as a start failure.
        session.close();
        reportError("Failed to start capture request. " + e);
        return;
      }
      // captureSession is set only after the repeating request has started. From this point,
      // reportError and onDisconnected send failures to events rather than the create callback.
      captureSession = session;
      surfaceTextureHelper.startListening(frame -> {
        // Frames that arrive after a stop are dropped. The orientation is worked out for each
        // frame, so display rotations during capture take effect.
        if (stopped) return;
        events.onFrameCaptured(SmCamera2Session.this,
            new VideoFrame(frame.getBuffer(), frameOrientation(), frame.getTimestampNs()));
      });
      // onDone comes last, once capture is running.
      callback.onDone(SmCamera2Session.this);
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
      session.close();
      reportError("Failed to configure capture session.");
    }
  }

  /** Degrees to turn a frame so it stands upright on the display as it is now rotated. */
  private int frameOrientation() {
    WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
    // getRotation gives 0 to 3, so device is 0, 90, 180 or 270.
    int device = wm.getDefaultDisplay().getRotation() * 90;
    // For a back camera the display rotation counts the other way. With sensor 90 and rotation 1,
    // device becomes 270 and the result is (90+270)%360 = 0. A front camera with sensor 270 and
    // rotation 1 also gives (270+90)%360 = 0.
    if (!isCameraFrontFacing) device = 360 - device;
    // The % 360 folds sums such as 90+360 from a back camera at rotation 0 back to 90.
    return (sensorOrientation + device) % 360;
  }

  @Override
  public void stop() {
    // A second stop() does nothing.
    if (stopped) return;
    stopped = true;
    stopInternal();
  }

  private void stopInternal() {
    // Listening stops first, so no frame is passed on during teardown. Each resource is set to
    // null after closing, which makes repeated calls harmless.
    surfaceTextureHelper.stopListening();
    if (captureSession != null) {
      captureSession.close();
      captureSession = null;
    }
    if (surface != null) {
      surface.release();
      surface = null;
    }
    if (cameraDevice != null) {
      cameraDevice.close();
      cameraDevice = null;
    }
  }

  private void reportError(String error) {
    // Whether this counts as a start failure is judged before stopped is set. A failure before the
    // session runs goes to the create callback; a later one goes to events.
    boolean startFailure = captureSession == null && !stopped;
    // stopped is set before teardown, so callbacks that arrive later see it and close what they
    // receive.
    stopped = true;
    stopInternal();
    if (startFailure) callback.onFailure(FailureType.ERROR, error);
    else events.onCameraError(this, error);
  }
}
