/*
 * Tracks capture devices and answers camera queries, using the camera2 API where the platform
 * allows it and the legacy Camera API otherwise. updateAllDeviceName fills the in-memory device
 * list, and getDeviceByType and getDeviceById filter that list afterwards, so they return nothing
 * useful until it has run. isBackCamera and getDefaultCameraIndex are static and query the system
 * directly instead of the list. The change listener passed to the constructor is kept in a field.
 */
package com.obravex.mediasdk.device;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.AndroidException;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera2Enumerator;
import org.webrtc.Logging;

public class AMRTCMediaDeviceManager {

    public interface AMRTCMediaDeviceChangeEventListener {

        void mediaDeviceChangeForAdd(boolean add, AMRTCMediaDevice currentDevice);

    }

    /**
     * Listener supplied at construction; it may be null.
     */
    private AMRTCMediaDeviceChangeEventListener mDeviceChangeListener;

    /**
     * Device list shared by the lookup methods and filled by updateAllDeviceName.
     */
    private List<AMRTCMediaDevice> mMediaDevices;

    public AMRTCMediaDeviceManager(AMRTCMediaDeviceChangeEventListener deviceChangeEventListener) {
        mMediaDevices = new ArrayList<>();
        mDeviceChangeListener = deviceChangeEventListener;
    }

    /**
     * Returns a new list holding every device of the given type, or an empty list if none match,
     * so callers can modify the result without touching the stored list.
     */
    public List<AMRTCMediaDevice> getDeviceByType(int deviceType) {
        List<AMRTCMediaDevice> devices = new ArrayList<>();
        for (AMRTCMediaDevice device : mMediaDevices) {
            if (device.getType() == deviceType) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Returns the first device whose type and id both match, or null. Matching the type as well
     * keeps a camera and a device of another type that share an id from being confused.
     */
    public AMRTCMediaDevice getDeviceById(String deviceId, int deviceType) {
        for (AMRTCMediaDevice device : mMediaDevices) {
            if (device.getType() == deviceType && device.getId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Turns the index into a camera2 id string with String.valueOf. On the camera2 path, a missing
     * facing value or any exception yields false. The legacy path uses the index directly.
     */
    public static boolean isBackCamera(Context context, int cameraIndex) {
        if (Build.VERSION.SDK_INT >= 21 && Camera2Enumerator.isSupported(context)) {
            try {
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(String.valueOf
                        (cameraIndex));
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == null) {
                    return false;
                }
                return lensFacing.intValue() == CameraCharacteristics.LENS_FACING_BACK;
            } catch (Exception e) {
                return false;
            }
        } else {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, camInfo);
            return camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    /**
     * Returns {front, back}, each the position of the first matching camera, or -1 when there is
     * none.
     */
    public static int[] getDefaultCameraIndex(Context context) {
        int firstFrontCameraIndex = -1;
        int firstBackCameraIndex = -1;
        if (Build.VERSION.SDK_INT >= 21 && Camera2Enumerator.isSupported(context)) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // On camera2, i counts positions in getCameraIdList, not the id strings. For ids
                // listed in the order back, front, back, the result is {1, 0}.
                int i = 0;
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // Cameras with no reported facing, or an external facing, are skipped, but
                    // they still advance i.
                    if (lensFacing != null) {
                        if (lensFacing.intValue() == CameraCharacteristics.LENS_FACING_FRONT) {
                            if (firstFrontCameraIndex < 0) {
                                firstFrontCameraIndex = i;
                            }
                        } else if (lensFacing.intValue() == CameraCharacteristics.LENS_FACING_BACK) {
                            if (firstBackCameraIndex < 0) {
                                firstBackCameraIndex = i;
                            }
                        }
                    }
                    i++;
                }
            } catch (AndroidException e) {
                Logging.e("Camera2Enumerator", "Camera access exception: " + e);
            }
        } else {
            // A single CameraInfo is reused for every index, because getCameraInfo overwrites it
            // on each call.
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, camInfo);
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (firstBackCameraIndex < 0) {
                        firstBackCameraIndex = i;
                    }
                } else if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (firstFrontCameraIndex < 0) {
                        firstFrontCameraIndex = i;
                    }
                }
            }
        }
        return new int[]{firstFrontCameraIndex, firstBackCameraIndex};
    }

    /**
     * Appends one entry per camera to mMediaDevices, with type 1. The list is not cleared first.
     */
    public void updateAllDeviceName(Context context) {

        // Only the SDK level is checked here, unlike the two static methods, which also require
        // Camera2Enumerator.isSupported.
        if (Build.VERSION.SDK_INT >= 21) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    boolean isFront = lensFacing.intValue() == CameraCharacteristics.LENS_FACING_FRONT;
                    // Any facing other than front, including external, is labelled back.
                    String name = isFront ? "front" : "back";
                    mMediaDevices.add(new AMRTCMediaDevice(cameraId, name, 1));
                }
            } catch (AndroidException e) {
                Logging.e("Camera2Enumerator", "Camera access exception: " + e);
            }
        } else {
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, camInfo);
                String name = (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? "front" : "back";
                mMediaDevices.add(new AMRTCMediaDevice(String.valueOf(i), name, 1));
            }
        }
    }

}
