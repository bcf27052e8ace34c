/*
 * Stops the shared MediaRecorder, if one exists, and returns the elapsed-realtime clock read just
 * before stop(). The recorder is reset on every path. When there is no recorder, the result is -1
 * rather than an error.
 */
package com.motorola.camera.device.callables;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;

public class RecorderStopCallable extends CameraCallable<Long> {
   private static final String TAG = RecorderStopCallable.class.getSimpleName();

   public RecorderStopCallable(CallableListener<Long> callbackListener) {
      super(null, callbackListener);
   }

   @Override
   @NonNull
   public CallableReturn<Long> call() {
      if (Util.DEBUG) {
         Log.d(TAG, "stopping recorder");
      }
      long timestamp = -1;
      MediaRecorder recorder = getCameraData().mRecorder;
      if(recorder != null) {
          try {
            // The time is read before stop(), so it marks when stopping was requested, not when it
            // finished.
            timestamp = SystemClock.elapsedRealtime();
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.MR_STOP);
            recorder.stop();
            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.MR_STOP);
          } catch (RuntimeException re) {
            if (Util.DEBUG) {
               Log.d(TAG, "stop recorder failure: " + re);
            }
            CloseCameraCallable.resetRecorder(getCameraData(), true);
            return new CallableReturn<>(re);
          } finally {
            CloseCameraCallable.resetRecorder(getCameraData(), true);
          }
      } else {
        CloseCameraCallable.resetRecorder(getCameraData(), true);
      }

      if (Util.DEBUG) {
         Log.d(TAG, "recorder stopped");
      }

      return new CallableReturn<>(timestamp);
   }

   @Override
   public String getTag() {
      return TAG;
   }
}
