// Stand-in for the meeting video library's camera helper (outside code that can't be had here): finds
// the device's cameras through the platform's camera service.
package com.belrazo.mxvideo.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import core.AppContext;

public class MXCamerasUtil {

    /**
     * The id of the first front-facing camera; null when the device has none.
     */
    public static String getFrontCameraId() {
        CameraManager manager = (CameraManager) AppContext.getContext().getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            return null;
        }
        return null;
    }
}
