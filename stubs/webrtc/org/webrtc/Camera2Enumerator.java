/*
 * Stand-in for the maker's WebRTC build (org.webrtc): the cameras CameraManager reports, named by
 * their camera id.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager mManager;

    public Camera2Enumerator(Context context) {
        mManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** Supported when there are Camera2 cameras and none of them is a LEGACY one. */
    public static boolean isSupported(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            // With no cameras this gives false, while the library's isSupported returns true
            // whenever no camera is LEGACY, even for an empty list.
            return ids.length > 0;
        } catch (Exception e) {
            Logging.e("Camera2Enumerator", "Camera access failed", e);
            return false;
        }
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return mManager.getCameraIdList();
        } catch (Exception e) {
            Logging.e("Camera2Enumerator", "Camera access failed", e);
            return new String[0];
        }
    }

    private Integer facing(String deviceName) {
        try {
            return mManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Integer facing = facing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        Integer facing = facing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    }
}
