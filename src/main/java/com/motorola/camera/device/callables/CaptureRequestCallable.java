/*
 * Submits one capture request on the session stored for a camera id in the camera thread's shared
 * data. The camera listener hears only whether the request was queued. Per-frame events go to the
 * optional CaptureRequestListener through a framework callback that drops the session argument.
 * Framework callbacks arrive through the handler given, which CameraService sets to its own, so
 * they run on the camera thread.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.motorola.camera.device.CameraHandlerThread;

public class CaptureRequestCallable extends CameraCallable<Void> {

    private static final String TAG = CaptureRequestCallable.class.getSimpleName();

    private final CaptureRequest mCaptureRequest;
    private final CaptureRequestListener mCaptureRequestListener;
    private final Handler mHandler;

    /**
     * Built once per callable. Each method forwards to mCaptureRequestListener, which is non-null
     * whenever this callback is registered.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureListener = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
            // Only the timestamp is forwarded; the frame number is dropped.
            mCaptureRequestListener.onCaptureStarted(request, timestamp);
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            mCaptureRequestListener.onCaptureProgressed(request, partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            mCaptureRequestListener.onCaptureCompleted(request, result);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            mCaptureRequestListener.onCaptureFailed(request, failure);
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            mCaptureRequestListener.onCaptureSequenceCompleted(sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
            mCaptureRequestListener.onCaptureSequenceAborted(sequenceId);
        }
    };

    public CaptureRequestCallable(String cameraId, CaptureRequest captureRequest,
                                  CameraListener cameraListener, CaptureRequestListener captureRequestListener,
                                  Handler handler) {
        super(cameraId, cameraListener);
        // May be null; the capture is then submitted without any callback.
        mCaptureRequestListener = captureRequestListener;
        mCaptureRequest = captureRequest;
        mHandler = handler;
    }

    @Override
    @NonNull
    public CallableReturn<Void> call() {
        // A camera id with no map entry leaves cameraInfo null, which is treated as having no session.
        CameraHandlerThread.CameraInfo cameraInfo = getCameraData().mCameraInfoMap.get(mCameraId);
        CameraCaptureSession captureSession = cameraInfo == null ? null : cameraInfo.mCaptureSession;
        if (captureSession != null) {
            try {
                // Stays null when there is no request listener, so the forwarding callback is
                // never handed to the framework with nothing to forward to.
                CameraCaptureSession.CaptureCallback captureListener = null;
                if (mCaptureRequestListener != null) {
                    captureListener = mCaptureListener;
                }
                // Returns once the request is queued. The sequence id it returns is not used, and
                // results come later through the callback.
                captureSession.capture(mCaptureRequest, captureListener, mHandler);
            } catch (final CameraAccessException | IllegalStateException e) {
                // The framework throws CameraAccessException when the device is disconnected or in
                // error, and IllegalStateException when the session is closed. Either one goes to
                // the camera listener's onError.
                return new CallableReturn<>(e);
            }
        } else {
            return new CallableReturn<>(new Exception("CameraAR isn't opened"));
        }
        // Success here means the request was queued, not that it was captured.
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
