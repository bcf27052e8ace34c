package com.motorola.camera.device.callables;

import android.view.Surface;

/**
 * Session lifecycle callbacks, each given the id of the camera the session belongs to.
 */
public abstract class CreateCaptureSessionListener {
    /**
     * Called when {@link android.hardware.camera2.CameraCaptureSession} has been configured.
     *
     * @param cid               camera id
     * @param isReprocessable   True if the session is reprocessable
     * @param reprocessingInput reprocessing input surface.
     */
    public abstract void onConfigured(String cid, boolean isReprocessable,
                                      Surface reprocessingInput);

    /**
     * Called when {@link android.hardware.camera2.CameraCaptureSession} capture configure failed
     *
     * @param cid camera's id for which the session configuration failed
     */
    public abstract void onConfigureFailed(String cid);

    /**
     * Called after the session has closed, after any one-shot close listener.
     */
    public abstract void onClosed(String cid);
}
