/*
 * Registers a camera with a given id and facing in both of Robolectric's camera shadows, Camera2's
 * CameraManager and the legacy Camera, so either API sees the same device. The class holds only
 * static helpers and cannot be instantiated.
 */
package com.obravex.mediasdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Adds cameras to Robolectric's camera shadows (Camera2 and the legacy Camera API alike).
 */
public final class TestCameras {

    private TestCameras() {
    }

    public static void add(Context context, int id, boolean front) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING,
                front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Camera2 ids are strings, so id 1 becomes "1"; the legacy API uses the int index.
        shadowOf(cameraManager).addCamera(String.valueOf(id), characteristics);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(id, info);
    }
}
