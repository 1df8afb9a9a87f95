/*
 * Plain stand-in for org.webrtc.CameraSession of the WebRTC Android library, written from this
 * project's callers (SmCamera2Capturer and its SmCamera2Session): one open camera, how its opening
 * ends and the events it reports to its capturer.
 */
package org.webrtc;

interface CameraSession {
  enum FailureType { ERROR, DISCONNECTED }

  interface CreateSessionCallback {
    void onDone(CameraSession session);

    void onFailure(FailureType failureType, String error);
  }

  interface Events {
    void onCameraOpening();

    void onCameraError(CameraSession session, String error);

    void onCameraDisconnected(CameraSession session);

    void onCameraClosed(CameraSession session);

    void onFrameCaptured(CameraSession session, VideoFrame frame);
  }

  void stop();
}
