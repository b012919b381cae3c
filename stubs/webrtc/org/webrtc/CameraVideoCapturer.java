/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a camera capturer that can switch cameras.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        /** isFrontCamera: the facing of the camera now in use, cameraName its name. */
        void onCameraSwitchDone(boolean isFrontCamera, String cameraName);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler handler);

    void switchCamera(String cameraName, CameraSwitchHandler handler);

    String getCameraName();
}
