/*
 * Starts asynchronous creation of a capture session on an opened camera for the given output
 * surfaces, and keeps the shared per-camera info in step with the session's lifecycle. call only
 * submits the request; the configured session arrives later through the state callback, which
 * stores it in the camera info and reports it to the session listener. The callback also clears
 * the stored session on close. It fires the one-shot close and stop-repeating listeners parked in
 * the camera info when the session closes or becomes ready.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;

import java.util.Arrays;
import java.util.List;

public class CreateCaptureSessionCallable extends CameraCallable<Void> {

    private final static String TAG = CreateCaptureSessionCallable.class.getSimpleName();
    private final List<Surface> mSurfaces;
    /**
     * Callbacks run on the thread of the Handler passed to createCaptureSession. Each one looks up
     * the camera info again by mCameraId at the time of the event.
     */
    private final CameraCaptureSession.StateCallback mStateListener
            = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(
                @NonNull final CameraCaptureSession captureSession) {
            if (Util.DEBUG) {
                Log.d(TAG, "onConfigured cid:" + captureSession.getDevice().getId());
            }
            final CameraHandlerThread.CameraData handlerDataCache = getCameraData();

            final CameraHandlerThread.CameraInfo info = handlerDataCache.mCameraInfoMap
                    .get(mCameraId);

            // Storing the session here is what lets CloseCaptureSessionCallable find and close it
            // later.
            info.mCaptureSession = captureSession;

            mCreateCaptureSessionListener.onConfigured(captureSession.getDevice().getId(),
                    captureSession.isReprocessable(), captureSession.getInputSurface());
        }

        @Override
        public void onConfigureFailed(@NonNull final CameraCaptureSession captureSession) {
            if (Util.DEBUG) {
                Log.d(TAG, "onConfigureFailed cid:" + captureSession.getDevice().getId());
            }
            mCreateCaptureSessionListener.onConfigureFailed(captureSession.getDevice().getId());
        }

        @Override
        public void onClosed(@NonNull final CameraCaptureSession captureSession) {
            if (Util.DEBUG) {
                Log.d(TAG, "onClosed cid:" + captureSession.getDevice().getId());
            }
            final CameraHandlerThread.CameraData handlerDataCache = getCameraData();

            final CameraHandlerThread.CameraInfo info = handlerDataCache.mCameraInfoMap
                    .get(mCameraId);
            // Cleared before notifying, so listeners see the session as gone. This also covers a
            // close started by the framework, for example when a newer session on the same device
            // replaces this one.
            info.mCaptureSession = null;

            // The close listener is one-shot: it is invoked and then cleared, so it runs at most
            // once per close request.
            if (info.mCloseSessionListener != null) {
                info.mCloseSessionListener.onSessionClose();
                info.mCloseSessionListener = null;
            }

            mCreateCaptureSessionListener.onClosed(captureSession.getDevice().getId());
        }

        @Override
        public void onReady(@NonNull final CameraCaptureSession captureSession) {
            if (Util.DEBUG) {
                Log.d(TAG, "onReady cid:" + captureSession.getDevice().getId());
            }
            final CameraHandlerThread.CameraData handlerDataCache = getCameraData();

            final CameraHandlerThread.CameraInfo info = handlerDataCache.mCameraInfoMap
                    .get(mCameraId);

            // onReady fires whenever the session has no pending requests, including after
            // repeating requests stop; the stored stop-repeating listener is invoked once and then
            // cleared.
            if (info.mStopRepeatingListener != null) {
                info.mStopRepeatingListener.onStopRepeating();
                info.mStopRepeatingListener = null;
            }
        }
    };
    private final Handler mHandler;
    private final CreateCaptureSessionListener mCreateCaptureSessionListener;

    public CreateCaptureSessionCallable(final String cameraId, final List<Surface> surfaces,
                                        final CameraListener listener,
                                        final CreateCaptureSessionListener captureSessionListener,
                                        final Handler handler) {
        super(cameraId, listener);
        mCreateCaptureSessionListener = captureSessionListener;
        mSurfaces = surfaces;
        mHandler = handler;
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
        if (Util.DEBUG) {
            Log.d(TAG, "cid:" + mCameraId + " surfaceList:"
                    + Arrays.toString(mSurfaces.toArray()));
        }
        try {
            // A configuration failure reported later by the device arrives through
            // onConfigureFailed, not through this return value.
            cameraDevice.createCaptureSession(mSurfaces, mStateListener,
                    mHandler);
        } catch (CameraAccessException | UnsupportedOperationException e) {
            return new CallableReturn<>(e);
        }
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
