/*
 * Installs a repeating burst of capture requests on an open camera's capture session. call() reads
 * the session for mCameraId from mCameraInfoMap and fails with an exception if there is none.
 * Otherwise it hands the request list to setRepeatingBurst, which replaces any repeating request
 * or burst the session already had. Per-frame events reach the SetRepeatingRequestListener through
 * mCaptureListener on mHandler, and a null listener means no callback is registered at all.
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

import java.util.List;

public class SetRepeatingBurstCallable extends CameraCallable<Void> {
   private static final String TAG = SetRepeatingBurstCallable.class.getSimpleName();

   private final SetRepeatingRequestListener mSetRepeatingRequestListener;
   private final List<CaptureRequest> mCaptureRequests;
   private final Handler mHandler;
   /**
    * Each callback forwards to mSetRepeatingRequestListener without the session argument;
    * onCaptureStarted also leaves out the frame number. The forwarder calls the listener directly,
    * so call() registers it only when the listener is non-null.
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

   public SetRepeatingBurstCallable(String cameraId,
                                    List<CaptureRequest> captureRequests,
                                    CameraListener cameraListener,
                                    SetRepeatingRequestListener setRepeatingRequestListener,
                                    Handler handler) {
      super(cameraId, cameraListener);

      mSetRepeatingRequestListener = setRepeatingRequestListener;
      // The list is kept as given; its order sets the order in which frames are captured within
      // each repetition.
      mCaptureRequests = captureRequests;
      mHandler = handler;
   }

   @Override
   @NonNull
   public CallableReturn<Void> call() {
      CameraCaptureSession session =
            getCameraData().mCameraInfoMap.get(mCameraId).mCaptureSession;
      // A null session is returned as an error rather than thrown. OpenCameraCallable's
      // disconnect, error and close callbacks set it to null.
      if (session == null) {
         return new CallableReturn<>(new Exception("CameraAR isn't opened"));
      }

      try {
         // The requests are captured in list order, and the whole list repeats until another
         // repeating request replaces it or repeating is stopped.
         session.setRepeatingBurst(mCaptureRequests,
               mSetRepeatingRequestListener != null ? mCaptureListener : null,
               mHandler);
      } catch (CameraAccessException | IllegalStateException e) {
         return new CallableReturn<>(e);
      }
      // Success only means the burst was submitted; capture results arrive later through the
      // listener.
      return new CallableReturn<>((Void) null);
   }

   @Override
   public String getTag() {
      return TAG;
   }
}
