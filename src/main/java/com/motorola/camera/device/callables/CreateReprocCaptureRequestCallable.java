/*
 * Creates a reprocess capture request builder on the opened camera for one id, seeded from an
 * earlier TotalCaptureResult given at construction. The builder is returned in the result. A null
 * device, or a CameraAccessException, yields a failure result instead.
 * createReprocessCaptureRequest expects a result captured by a reprocessable session of this same
 * device.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.support.annotation.NonNull;

import com.motorola.camera.device.CameraHandlerThread;

public class CreateReprocCaptureRequestCallable extends CameraCallable<CaptureRequest.Builder> {

    private static final String TAG = CreateReprocCaptureRequestCallable.class.getSimpleName();
    private final TotalCaptureResult mTotalCaptureResult;

    public CreateReprocCaptureRequestCallable(final String cameraId,
                                              final TotalCaptureResult totalCaptureResult,
                                              final CreateCaptureRequestListener listener) {
        super(cameraId, listener);
        mTotalCaptureResult = totalCaptureResult;
    }

    @NonNull
    @Override
    public CallableReturn<CaptureRequest.Builder> call() {
        final CameraHandlerThread.CameraData handlerDataCache = getCameraData();

        final CameraDevice cameraDevice = handlerDataCache.mCameraInfoMap.get(mCameraId)
                .mCameraDevice;

        if (cameraDevice == null) {
            return new CallableReturn<>(new Exception("CameraAR Isn't Opened"));
        }

        CaptureRequest.Builder builder;
        try {
            // The builder starts out with the settings recorded in mTotalCaptureResult.
            builder = cameraDevice.createReprocessCaptureRequest(mTotalCaptureResult);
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
