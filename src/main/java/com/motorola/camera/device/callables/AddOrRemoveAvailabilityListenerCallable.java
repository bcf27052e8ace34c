/*
 * Registers or unregisters a camera availability callback with the system CameraManager, on the
 * camera thread. The callback given is kept in the thread's shared CameraData, so a later call
 * with no callback knows which one to remove.
 */
package com.motorola.camera.device.callables;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;

public class AddOrRemoveAvailabilityListenerCallable extends CameraCallable<Void> {

    private static final String TAG = AddOrRemoveAvailabilityListenerCallable.class.getSimpleName();

    /**
     * Handler the CameraManager uses to deliver availability events. CameraService passes its own
     * handler, so these events run on the camera thread.
     */
    private final Handler mHandler;
    private final CameraManager.AvailabilityCallback mAvailabilityCallback;

    public AddOrRemoveAvailabilityListenerCallable(CameraListener cameraListener,
                                                   CameraManager.AvailabilityCallback availabilityListener, Handler handler) {
        // Not tied to any camera, so the camera id is null and the logs show cid:null.
        super(null, cameraListener);
        mHandler = handler;
        mAvailabilityCallback = availabilityListener;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        // A null callback unregisters the previously registered one
        CameraHandlerThread.CameraData cameraData = getCameraData();
        // Looked up on every call and stored, replacing any earlier manager reference.
        cameraData.mCameraManager = (CameraManager) ARselfieApp.getInstance().getSystemService(Context.CAMERA_SERVICE);
        if (mAvailabilityCallback != null) {
            cameraData.mAvailabilityCallback = mAvailabilityCallback;
            cameraData.mCameraManager.registerAvailabilityCallback(cameraData.mAvailabilityCallback, mHandler);
            if (Util.DEBUG) {
                Log.d(TAG, "Registered CameraAR Availability Callback.");
            }
        } else {
            cameraData.mCameraManager.unregisterAvailabilityCallback(cameraData.mAvailabilityCallback);
            if (Util.DEBUG) {
                Log.d(TAG, "Unregistered CameraAR Availability Callback.");
            }
        }
        // Nothing here is caught, so when call returns, the listener is told it succeeded.
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
