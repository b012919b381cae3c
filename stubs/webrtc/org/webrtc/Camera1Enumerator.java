/*
 * Stand-in for the maker's WebRTC build (org.webrtc): the cameras android.hardware.Camera reports,
 * named by their index.
 */
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
    /** The stand-in's frames carry no pixels, so texture or buffer capture makes no difference. */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            // Names are bare indices here, while the library's Camera1Enumerator names each camera
            // by its index, facing and orientation.
            names[i] = String.valueOf(i);
        }
        return names;
    }

    private static int facing(String deviceName) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Integer.parseInt(deviceName), info);
            return info.facing;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }
}
