/*
 * Installs a single repeating capture request on an open camera's capture session. call() takes
 * the session for mCameraId from mCameraInfoMap and returns an exception if it is null. Otherwise
 * it calls setRepeatingRequest, which replaces any repeating request or burst already running on
 * that session. Frame events reach the SetRepeatingRequestListener through mCaptureListener on
 * mHandler, and a null listener leaves the request with no callback.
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

public class SetRepeatingRequestCallable extends CameraCallable<Void> {
   private static final String TAG = SetRepeatingRequestCallable.class.getSimpleName();

   private final SetRepeatingRequestListener mSetRepeatingRequestListener;
   private final CaptureRequest mCaptureRequest;
   private final Handler mHandler;
   /**
    * Forwards each camera2 capture event to mSetRepeatingRequestListener without the session
    * argument; onCaptureStarted also leaves out the frame number. It calls the listener directly,
    * so it is registered only when that listener is non-null.
    */
   private final CameraCaptureSession.CaptureCallback mCaptureListener =
      new CameraCaptureSession.CaptureCallback() {
         @Override
         public void onCaptureStarted(@NonNull CameraCaptureSession session,
                                      @NonNull CaptureRequest request,
                                      long timestamp, long frameNumber) {
            mSetRepeatingRequestListener.onCaptureStarted(request, timestamp);
         }

         @Override
         public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                         @NonNull CaptureRequest request,
                                         @NonNull CaptureResult partialResult) {
            mSetRepeatingRequestListener.onCaptureProgressed(request, partialResult);
         }

         @Override
         public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull TotalCaptureResult result) {
            mSetRepeatingRequestListener.onCaptureCompleted(request, result);
         }

         @Override
         public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                     @NonNull CaptureRequest request,
                                     @NonNull CaptureFailure failure) {
            mSetRepeatingRequestListener.onCaptureFailed(request, failure);
         }

         @Override
         public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session,
                                                int sequenceId, long frameNumber) {
            mSetRepeatingRequestListener.onCaptureSequenceCompleted(sequenceId, frameNumber);
         }

         @Override
         public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session,
                                              int sequenceId) {
            mSetRepeatingRequestListener.onCaptureSequenceAborted(sequenceId);
         }
      };

   public SetRepeatingRequestCallable(String cameraId,
                                      CaptureRequest captureRequest,
                                      CameraListener cameraListener,
                                      SetRepeatingRequestListener setRepeatingRequestListener,
                                      Handler handler) {
      super(cameraId, cameraListener);

      mSetRepeatingRequestListener = setRepeatingRequestListener;
      mCaptureRequest = captureRequest;
      // A null handler is passed on to camera2, which then delivers the callbacks on the calling
      // thread's looper.
      mHandler = handler;
   }

   @Override
   @NonNull
   public CallableReturn<Void> call() {
      CameraCaptureSession session =
         getCameraData().mCameraInfoMap.get(mCameraId).mCaptureSession;
      // A null session, for example one that OpenCameraCallable cleared on disconnect, error or
      // close, is returned as an error.
      if (session == null) {
         return new CallableReturn<>(new Exception("CameraAR isn't opened"));
      }

      try {
         // The same request is captured over and over until another repeating request replaces it
         // or repeating is stopped.
         session.setRepeatingRequest(mCaptureRequest,
            mSetRepeatingRequestListener != null ? mCaptureListener : null,
            mHandler);
      } catch (CameraAccessException | IllegalStateException e) {
         return new CallableReturn<>(e);
      }
      // Success only means the request was accepted; frames and results follow through the
      // listener.
      return new CallableReturn<>((Void) null);
   }

   @Override
   public String getTag() {
      return TAG;
   }
}
