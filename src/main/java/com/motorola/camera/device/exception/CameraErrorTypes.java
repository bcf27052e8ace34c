/*
 * Error categories, each paired with a fixed label that getName returns; labels can differ from
 * the constant names, for example CAMERA_OPEN_ERROR gives CAMERA_OPEN.
 */
package com.motorola.camera.device.exception;

public enum CameraErrorTypes {
    CAMERA_OPEN_ERROR("CAMERA_OPEN"),
    CAMERA_DISABLED_ERROR("CAMERA_DISABLED"),
    CAMERA_ERROR_UNKNOWN("UNKNOWN"),
    CAMERA_ERROR_SERVER_DIED("CAMERA_SERVER_DIED"),
    VID_REC_START_ERR("VID_REC_START_ERR");

    private final String mName;

    private CameraErrorTypes(final String inName) {
        mName = inName;
    }

    public String getName() {
        return mName;
    }
}
