/*
 * Closes the capture session stored for a camera id and clears the stored reference. A given close
 * listener is parked on the camera's info so that the session state callback in
 * CreateCaptureSessionCallable invokes it once the close actually completes. A missing session
 * returns a failure result instead.
 */
package com.motorola.camera.device.callables;

import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;

public class CloseCaptureSessionCallable extends CameraCallable<Void> {

    private static final String TAG = CloseCaptureSessionCallable.class.getSimpleName();

    private final CloseSessionListener mCloseSessionListener;

    public CloseCaptureSessionCallable(final String cameraId,
                                       final CloseSessionListener closeSListener,
                                       final CameraListener listener) {
        super(cameraId, listener);
        mCloseSessionListener = closeSListener;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        final CameraHandlerThread.CameraData handlerDataCache = getCameraData();

        final CameraHandlerThread.CameraInfo info = handlerDataCache.mCameraInfoMap.get(mCameraId);
        if (info.mCaptureSession == null) {
            return new CallableReturn<Void>(new Exception("CameraAR session isn't opened"));
        }

        // A null listener leaves any listener already stored in place rather than clearing it.
        if (mCloseSessionListener != null) {
            info.mCloseSessionListener = mCloseSessionListener;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "closing capture session id:" + mCameraId);
        }
        info.mCaptureSession.close();
        // Nulled at once, so later callables treat the session as gone even before the
        // asynchronous onClosed arrives.
        info.mCaptureSession = null;
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
