/*
 * Stand-in for the maker's WebRTC build (org.webrtc): lists the device's cameras.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    /**
     * Default here, so every enumerator gets this CameraCapturer; the library declares
     * createCapturer abstract.
     */
    default CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName, eventsHandler);
    }
}
