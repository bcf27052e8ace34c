/*
 * Starts the shared MediaRecorder and returns the elapsed-realtime clock read just after start()
 * returns. Before starting, it installs a MediaStatusWrapper as both the info listener and the
 * error listener. The wrapper turns recorder events into Status objects and hands them to the
 * MediaStatusListener through runOnUiThread. If start fails, the recorder is reset and the
 * exception is returned.
 */
package com.motorola.camera.device.callables;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;

public class RecorderStartCallable extends CameraCallable<Long> {
  private static final String TAG = RecorderStartCallable.class.getSimpleName();

  private final MediaStatusListener mStatusListener;

  public RecorderStartCallable(
    MediaStatusListener statusListener, CallableListener<Long> callbackListener) {
    super(null, callbackListener);

    mStatusListener = statusListener;
  }

  @Override
  @NonNull
  public CallableReturn<Long> call() {
    if (Util.DEBUG) {
      Log.d(TAG, "Start MediaRecorder");
    }

    MediaRecorder recorder = getCameraData().mRecorder;
    MediaStatusWrapper status = new MediaStatusWrapper(mStatusListener);

    // The listeners are set before start(), so events from the very beginning of recording are
    // delivered.
    recorder.setOnInfoListener(status);
    recorder.setOnErrorListener(status);

    try {
      if (Util.KPI) {
        ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.MR_START);
      }
      recorder.start();
      if (Util.KPI) {
        ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.MR_START);
      }
      return new CallableReturn<>(SystemClock.elapsedRealtime());
    } catch (RuntimeException re) {
      if (Util.DEBUG) {
        Log.d(TAG, "start recorder failure", re);
      }
      CloseCameraCallable.resetRecorder(getCameraData(), false);
      return new CallableReturn<>(re);
    }
  }

  @Override
  public String getTag() {
    return TAG;
  }

  /**
   * Adapts MediaRecorder's two callback types into one MediaStatusListener; with a null listener,
   * events are dropped.
   */
  private static class MediaStatusWrapper
      implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    private final MediaStatusListener mListener;

    private MediaStatusWrapper(MediaStatusListener listener) {
      mListener = listener;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
      if (mListener != null) {
        onStatus(new MediaStatusListener.Status(MediaStatusListener.Status.TYPE.INFO, what, extra));
      }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
      if (mListener != null) {
        onStatus(new MediaStatusListener.Status(MediaStatusListener.Status.TYPE.ERROR, what, extra));
      }
    }

    /**
     * The listener call is handed to runOnUiThread instead of running on the recorder's callback
     * thread.
     */
    private void onStatus(final MediaStatusListener.Status status) {
      runOnUiThread(() -> mListener.onStatusCallback(status));
    }
  }
}
