/*
 * Base for operations queued on the camera thread. run, invoked there, times and logs the
 * subclass's call, then posts callback for the UI thread. callback passes the exception to onError
 * or the value to onComplete. The listener is held weakly, so if it has been collected by then,
 * the result is dropped without notice.
 */
package com.motorola.camera.device.callables;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;

import java.lang.ref.WeakReference;

public abstract class CameraCallable<T> {

    /**
     * Set in run and read in callback, so the logged result duration includes the wait for the UI
     * thread.
     */
    private long mBegin;

    protected final WeakReference<CallableListener> mCameraListener;

    protected final String mCameraId;

    public CameraCallable(String cameraId, CallableListener callableListener) {
        mCameraListener = new WeakReference<>(callableListener);
        mCameraId = cameraId;
    }

    public abstract String getTag();

    @NonNull
    public CameraHandlerThread.CameraData getCameraData() {
        // Works only on a CameraHandlerThread; from any other thread this cast throws
        // ClassCastException.
        CameraHandlerThread thread = (CameraHandlerThread) Thread.currentThread();
        return thread.getCameraData();
    }

    protected boolean shouldLog() {
        return true;
    }

    protected boolean shouldLogExceptions() {
        return true;
    }

    public void run() {
        if (Util.DEBUG && shouldLog()) {
            Log.d(getTag(), "Begin cid:" + mCameraId);
        }
        mBegin = SystemClock.elapsedRealtime();
        final CallableReturn<T> cr = call();
        if (Util.DEBUG && shouldLog()) {
            Log.d(getTag(), "End cid:" + mCameraId + " (dur:" + (SystemClock.elapsedRealtime() - mBegin) + ")");
        }
        runOnUiThread(() -> callback(cr));
    }

    @SuppressWarnings("unchecked")
    public void callback(CallableReturn<T> cr) {
        long duration = SystemClock.elapsedRealtime() - mBegin;
        CallableListener listener = mCameraListener.get();
        if (cr.exception != null) {
            if (shouldLogExceptions()) {
                Log.w(getTag(), "Exception in result cid:" + mCameraId + " (dur:" + duration + ")", cr.exception);
            }
            // A collected listener gets nothing, but the exception is still logged when
            // shouldLogExceptions allows it.
            if (listener != null) {
                listener.onError(cr.exception);
            }
        } else {
            if (Util.DEBUG && shouldLog()) {
                Log.d(getTag(), "Result cid:" + mCameraId + " success (dur:" + duration + ")");
            }
            if (listener != null) {
                listener.onComplete(cr.value);
            }
        }
    }

    @NonNull
    public abstract CallableReturn<T> call();

    protected static void runOnUiThread(Runnable runnable) {
        ARselfieApp aRselfieApp = ARselfieApp.getInstance();
        aRselfieApp.postRunnable(runnable);
    }
}
