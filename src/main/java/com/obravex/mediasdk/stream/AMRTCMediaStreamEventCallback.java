/*
 * Listener for AMRTCMediaStream: onMediaStreamChange receives creation states from initStream, and
 * onCameraEvent receives capturer events mapped to CameraEvent.
 */
package com.obravex.mediasdk.stream;

public interface AMRTCMediaStreamEventCallback {
    void onMediaStreamChange(AMRTCMediaStream mediaStream, AMRTCMediaStreamState state);
    void onCameraEvent(CameraEvent event);

    public static enum CameraEvent {
        CameraError,
        CameraDisconnected,
        CameraFreezed,
        CameraOpening,
        FirstFrameAvailable,
        CameraClosed
    }

}
