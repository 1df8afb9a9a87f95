/*
 * Plain stand-in for org.webrtc.CameraCapturer of the WebRTC Android library, written from this
 * project's callers (SmCamera2Capturer extends it; the call code starts, stops, switches and
 * disposes it). Sessions are opened through the subclass's createCameraSession on the capture
 * thread of the SurfaceTextureHelper given to initialize; the outcome goes to the capturer
 * observer and the camera events handler, and captured frames go on to the observer.
 */
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import java.util.concurrent.CountDownLatch;

public abstract class CameraCapturer implements CameraVideoCapturer {
  private final CameraEventsHandler eventsHandler;
  private final Camera2Enumerator enumerator;
  private Handler cameraThreadHandler;
  private Context applicationContext;
  private CapturerObserver capturerObserver;
  private SurfaceTextureHelper surfaceHelper;
  // The fields below are used on the camera thread only.
  private String cameraName;
  private int width;
  private int height;
  private int framerate;
  private boolean capturing;
  private CameraSession currentSession;
  private boolean firstFrameSeen;
  private CameraSwitchHandler switchHandler;

  private final CameraSession.CreateSessionCallback createSessionCallback =
      new CameraSession.CreateSessionCallback() {
        @Override
        public void onDone(CameraSession session) {
          if (!capturing) {
            // stopCapture came while the camera was opening.
            session.stop();
            return;
          }
          currentSession = session;
          firstFrameSeen = false;
          capturerObserver.onCapturerStarted(true);
          if (switchHandler != null) {
            switchHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
            switchHandler = null;
          }
        }

        @Override
        public void onFailure(CameraSession.FailureType failureType, String error) {
          // A failed open is reported at once here. The library instead retries the open a few
          // times after a short delay before it reports the error.
          capturing = false;
          capturerObserver.onCapturerStarted(false);
          if (failureType == CameraSession.FailureType.DISCONNECTED) eventsHandler.onCameraDisconnected();
          else eventsHandler.onCameraError(error);
          if (switchHandler != null) {
            switchHandler.onCameraSwitchError(error);
            switchHandler = null;
          }
        }
      };

  private final CameraSession.Events cameraSessionEvents = new CameraSession.Events() {
    @Override
    public void onCameraOpening() {
      eventsHandler.onCameraOpening(cameraName);
    }

    @Override
    public void onCameraError(CameraSession session, String error) {
      if (session == currentSession) eventsHandler.onCameraError(error);
    }

    @Override
    public void onCameraDisconnected(CameraSession session) {
      if (session != currentSession) return;
      // The session has ended with the device, so capture stops and a later startCapture opens anew.
      currentSession = null;
      capturing = false;
      capturerObserver.onCapturerStopped();
      eventsHandler.onCameraDisconnected();
    }

    @Override
    public void onCameraClosed(CameraSession session) {
      eventsHandler.onCameraClosed();
    }

    @Override
    public void onFrameCaptured(CameraSession session, VideoFrame frame) {
      if (session != currentSession) return;
      // Unlike the library, this stub runs no freeze watch. The library's camera statistics report
      // through the events handler when a camera stops delivering frames.
      if (!firstFrameSeen) {
        firstFrameSeen = true;
        eventsHandler.onFirstFrameAvailable();
      }
      capturerObserver.onFrameCaptured(frame);
    }
  };

  /**
   * An empty camera list or a camera name that the enumerator does not list is accepted here,
   * unlike the library, whose constructor throws. A null events handler is also kept as null; the
   * library puts a handler that does nothing in its place.
   */
  public CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, Camera2Enumerator enumerator) {
    this.cameraName = cameraName;
    this.eventsHandler = eventsHandler;
    this.enumerator = enumerator;
  }

  protected abstract void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
      CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
      String cameraName, int width, int height, int framerate);

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    this.surfaceHelper = surfaceTextureHelper;
    this.applicationContext = applicationContext;
    this.capturerObserver = capturerObserver;
    this.cameraThreadHandler = surfaceTextureHelper.getHandler();
  }

  @Override
  public void startCapture(final int width, final int height, final int framerate) {
    cameraThreadHandler.post(() -> {
      if (capturing) return;
      this.width = width;
      this.height = height;
      this.framerate = framerate;
      capturing = true;
      openSession();
    });
  }

  private void openSession() {
    createCameraSession(createSessionCallback, cameraSessionEvents, applicationContext, surfaceHelper,
        cameraName, width, height, framerate);
  }

  /** Stops the session on the camera thread and waits until it has stopped. */
  @Override
  public void stopCapture() {
    final CountDownLatch done = new CountDownLatch(1);
    boolean posted = cameraThreadHandler.post(() -> {
      capturing = false;
      switchHandler = null;
      if (currentSession != null) {
        currentSession.stop();
        currentSession = null;
        capturerObserver.onCapturerStopped();
      }
      done.countDown();
    });
    if (!posted) return;
    boolean interrupted = false;
    while (true) {
      try {
        done.await();
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
  }

  @Override
  public void switchCamera(final CameraSwitchHandler handler) {
    cameraThreadHandler.post(() -> {
      String[] names = enumerator.getDeviceNames();
      if (names.length < 2) {
        handler.onCameraSwitchError("No camera to switch to.");
        return;
      }
      if (currentSession == null) {
        handler.onCameraSwitchError("Camera switch: camera is not running.");
        return;
      }
      int index = 0;
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(cameraName)) index = i;
      }
      cameraName = names[(index + 1) % names.length];
      currentSession.stop();
      currentSession = null;
      switchHandler = handler;
      openSession();
    });
  }

  @Override
  public void dispose() {
    stopCapture();
  }
}
