/*
 * Pauses or resumes the shared MediaRecorder according to mPause. It returns the elapsed-realtime
 * clock, in milliseconds since boot, taken right after the call.
 */
package com.motorola.camera.device.callables;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.Util;

public class RecorderPauseCallable extends CameraCallable<Long> {
   private static final String TAG = RecorderPauseCallable.class.getSimpleName();

   private final boolean mPause;

   public RecorderPauseCallable(boolean pause, CallableListener<Long> callbackListener) {
      super(null, callbackListener);
      mPause = pause;
   }

   @Override
   @NonNull
   public CallableReturn<Long> call() {
      if (Util.DEBUG) {
         Log.d(TAG, (mPause ? "pausing" : "resuming") + " video capture");
      }

      try {
         if (mPause) {
            getCameraData().mRecorder.pause();
         } else {
            getCameraData().mRecorder.resume();
         }
         return new CallableReturn<>(SystemClock.elapsedRealtime());
      } catch (IllegalStateException ise) {
         // MediaRecorder throws IllegalStateException when pause or resume comes in the wrong
         // state, for example before start. The recorder is then reset, and the exception is
         // returned instead of a time.
         CloseCameraCallable.resetRecorder(getCameraData(), false);
         return new CallableReturn<>(ise);
      }
   }

   @Override
   public String getTag() {
      return TAG;
   }
}
