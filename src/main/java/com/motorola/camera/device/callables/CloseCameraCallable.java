/*
 * Closes the camera device held for one id in the shared camera data, after first resetting and
 * releasing the cached media recorder and the cached tone player so neither outlives the device. A
 * missing map entry or an already-null device yields a failure result carrying
 * CameraNotOpenException. Otherwise the device is closed and its reference cleared, with the close
 * bracketed by KPI timing when that is enabled.
 */
package com.motorola.camera.device.callables;

import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.exception.CameraNotOpenException;

/**
 * Close the camera which is in an opened state.
 */
public class CloseCameraCallable extends CameraCallable<Void> {

    private static final String TAG = CloseCameraCallable.class.getSimpleName();

    public CloseCameraCallable(final String cameraId, final CameraListener listener) {
        super(cameraId, listener);
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {

        final CameraHandlerThread.CameraData cameraData = getCameraData();

        // The recorder and player are reset before the open check, so they are released even when
        // the camera turns out to be already closed.
        CloseCameraCallable.resetRecorder(cameraData, true);
        MediaPlayerCallable.resetPlayer(cameraData, true);

        if (cameraData.mCameraInfoMap.get(mCameraId) == null
                || cameraData.mCameraInfoMap.get(mCameraId).mCameraDevice == null) {
            return new CallableReturn<>(new CameraNotOpenException());
        }

        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.HAL_RELEASE);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "closeCamera id:" + mCameraId);
        }

        cameraData.mCameraInfoMap.get(mCameraId).mCameraDevice.close();
        // Clearing the field is what makes a second close return CameraNotOpenException instead of
        // closing the device twice.
        cameraData.mCameraInfoMap.get(mCameraId).mCameraDevice = null;

        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.HAL_RELEASE);
        }

        return new CallableReturn<>((Void) null);
    }

    /**
     * Resets the cached recorder and detaches its info and error listeners. With release true it
     * also frees the recorder and nulls the cache, so a later user must create a new one; with
     * false the instance stays cached in its reset state. Does nothing when no recorder is cached.
     */
    static void resetRecorder(final CameraHandlerThread.CameraData handlerDataCache,
                              boolean release) {
        if (handlerDataCache.mRecorder != null) {
            handlerDataCache.mRecorder.reset();
            handlerDataCache.mRecorder.setOnInfoListener(null);
            handlerDataCache.mRecorder.setOnErrorListener(null);
            if (release) {
                if (Util.KPI) {
                    ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI
                            .MR_RELEASE);
                }
                handlerDataCache.mRecorder.release();
                handlerDataCache.mRecorder = null;
                if (Util.KPI) {
                    ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI
                            .MR_RELEASE);
                }
            }
        }
    }

    @Override
    protected boolean shouldLogExceptions() {
        return false;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
