/*
 * Stops the repeating capture request on one camera's capture session and returns the outcome as a
 * CallableReturn, which holds either an exception or a null success value. A supplied
 * stop-repeating listener is stored on the camera's shared info entry before the stop is issued. A
 * missing session becomes an error result rather than a thrown exception.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.support.annotation.NonNull;

import com.motorola.camera.device.CameraHandlerThread;

public class StopRepeatingRequestCallable extends CameraCallable<Void> {
    private static final String TAG = StopRepeatingRequestCallable.class.getSimpleName();
    private final StopRepeatingListener mStopRepeatingListener;

    public StopRepeatingRequestCallable(final String cameraId, final StopRepeatingListener stopRepeatingListener,
            final CameraListener cb) {
        super(cameraId, cb);
        mStopRepeatingListener = stopRepeatingListener;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        // The entry for mCameraId must exist in the shared map, because the code checks only for a
        // null session, not a missing entry.
        final CameraHandlerThread.CameraInfo cameraInfo = this.getCameraData().mCameraInfoMap.get(mCameraId);
        final CameraCaptureSession captureSession = cameraInfo.mCaptureSession;

        if (captureSession == null) {
            return new CallableReturn<Void>(new Exception("CameraAR isn't opened"));
        }

        // A null listener leaves any listener already on the entry in place instead of clearing
        // it.
        if (mStopRepeatingListener != null) {
            cameraInfo.mStopRepeatingListener = mStopRepeatingListener;
        }
        // Access and state failures from stopRepeating are returned as error results, not thrown,
        // so every path ends in a CallableReturn.
        try {
            captureSession.stopRepeating();
        } catch (final CameraAccessException e) {
            return new CallableReturn<Void>(e);
        } catch (final IllegalStateException e) {
            return new CallableReturn<Void>(e);
        }
        return new CallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
