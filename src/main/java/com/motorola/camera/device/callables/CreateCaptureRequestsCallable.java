/*
 * Creates capture request builders in bulk for one opened camera, writing each new builder into
 * the mBuilder field of its RequestWrapper rather than returning them. The result carries no
 * value; callers read the builders from the list they passed in.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.support.annotation.NonNull;

import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.RequestWrapper;

import java.util.List;

public class CreateCaptureRequestsCallable extends CameraCallable<Void> {

    private final static String TAG = CreateCaptureRequestsCallable.class.getSimpleName();
    /**
     * Each wrapper's mTemplate picks the template for its own builder.
     */
    private final List<RequestWrapper> mRequests;

    public CreateCaptureRequestsCallable(final String cameraId,
                                         final List<RequestWrapper> requests,
                                         final CameraListener listener) {
        super(cameraId, listener);
        mRequests = requests;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        final CameraHandlerThread.CameraData handlerDataCache = getCameraData();

        final CameraDevice cameraDevice = handlerDataCache.mCameraInfoMap.get(mCameraId)
                .mCameraDevice;

        if (cameraDevice == null) {
            return new CallableReturn<>(new Exception("CameraAR isn't opened"));
        }

        // If creation throws partway, wrappers before the failing one already hold new builders
        // while later ones keep their previous value, and the exception is returned.
        try {
            for (RequestWrapper request : mRequests) {
                request.mBuilder = cameraDevice.createCaptureRequest(request.mTemplate);
            }
        } catch (CameraAccessException e) {
            return new CallableReturn<>(e);
        }
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
