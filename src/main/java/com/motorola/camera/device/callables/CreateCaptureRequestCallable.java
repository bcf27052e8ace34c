/*
 * Builds a capture request builder from the opened camera device for one id, using the template
 * number given at construction. The builder is returned in the result for the caller to fill in. A
 * null device, or a CameraAccessException from the device, becomes a failure result.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.support.annotation.NonNull;

import com.motorola.camera.device.CameraHandlerThread;

/**
 * Callable to create {@link android.hardware.camera2.CaptureRequest} for the given camera id
 */
public class CreateCaptureRequestCallable extends CameraCallable<CaptureRequest.Builder> {

    private static final String TAG = CreateCaptureRequestCallable.class.getSimpleName();
    /**
     * Template constant passed unchanged to CameraDevice.createCaptureRequest, such as
     * CameraDevice.TEMPLATE_PREVIEW.
     */
    private final int mTemplate;

    public CreateCaptureRequestCallable(final String cameraId, final int template,
                                        final CreateCaptureRequestListener listener) {
        super(cameraId, listener);
        mTemplate = template;
    }

    @NonNull
    @Override
    public CallableReturn<CaptureRequest.Builder> call() {
        final CameraHandlerThread.CameraData handlerDataCache = getCameraData();

        // Assumes the id already has an entry in the info map, as GetCharacteristicsCallable
        // creates for every listed camera.
        final CameraDevice cameraDevice = handlerDataCache.mCameraInfoMap.get(mCameraId)
                .mCameraDevice;

        if (cameraDevice == null) {
            return new CallableReturn<>(new Exception("CameraAR Isn't Opened"));
        }

        CaptureRequest.Builder builder;
        try {
            builder = cameraDevice.createCaptureRequest(mTemplate);
        } catch (CameraAccessException e) {
            return new CallableReturn<>(e);
        }
        return new CallableReturn<>(builder);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
