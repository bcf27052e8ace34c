/*
 * Bundles a failure with the state it occurred in, the name of the app holding the camera and a
 * HAL error code, and exposes them through getters only.
 */
package com.motorola.camera.device.exception;

import com.motorola.camera.fsm.camera.StateKey;

public class CameraExceptionWrapper {

    private Exception mException;
    private StateKey mState;
    /**
     * These defaults never show, because the single constructor always overwrites both fields.
     */
    private String mAppHoldingCameraResource = "NOT_FOUND";
    private int mHalErrorCode = 1;

    public CameraExceptionWrapper(final StateKey state, final Exception exception,
            final String appHoldingCameraResource,
            final int halErrorCode) {
        mException = exception;
        mState = state;
        mAppHoldingCameraResource = appHoldingCameraResource;
        mHalErrorCode = halErrorCode;
    }

    public Exception getException() {
        return mException;
    }

    public StateKey getState() {
        return mState;
    }

    public String getAppWithCameraLock() {
        return mAppHoldingCameraResource;
    }

    public int getHalErrorCode() {
        return mHalErrorCode;
    }
}
