/*
 * Receives capture events for one request with the session left out, as forwarded by
 * CaptureRequestCallable. Subclasses implement the six callbacks. They may call dumpCapture from
 * onCaptureCompleted to log every key of a result and of its request at verbose level.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;

import com.motorola.camera.Util;

import java.util.List;

public abstract class CaptureRequestListener {

    private static final String TAG = CaptureRequestListener.class.getSimpleName();

    /**
     * timestamp is the framework's start-of-capture timestamp; the frame number is not passed on.
     */
    public abstract void onCaptureStarted(CaptureRequest request, long timestamp);

    public abstract void onCaptureProgressed(CaptureRequest request, CaptureResult result);

    public abstract void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result);

    public abstract void onCaptureFailed(CaptureRequest request, CaptureFailure failure);

    public abstract void onCaptureSequenceCompleted(int sequenceId, long frameNumber);

    public abstract void onCaptureSequenceAborted(int sequenceId);

    protected void dumpCapture(CaptureRequest request, TotalCaptureResult result) {
        // Does nothing unless Util.VERBOSE is set, so the key walk costs nothing otherwise.
        if (Util.VERBOSE) {
            Log.v(TAG, "onCaptureCompleted -> TotalCaptureResult:");
            List<CaptureResult.Key<?>> keys = result.getKeys();
            for (CaptureResult.Key<?> key : keys) {
                // AE and AF regions are arrays, whose own toString shows no contents, so each
                // rectangle is logged with its weight.
                if (CaptureResult.CONTROL_AE_REGIONS.equals(key) || CaptureResult.CONTROL_AF_REGIONS.equals(key)) {
                    MeteringRectangle[] regions = (MeteringRectangle[]) result.get(key);
                    if (regions != null) {
                        for (MeteringRectangle region : regions) {
                            Log.v(TAG, key.getName() + " : " + region.getRect() + " weight(" + region.getMeteringWeight() + ")");
                        }
                    }
                } else if (CaptureResult.STATISTICS_FACES.equals(key)) {
                    // Faces are likewise logged one per line; a null array logs nothing for that
                    // key.
                    Face[] faces = (Face[]) result.get(key);
                    if (faces != null) {
                        for (Face face : faces) {
                            Log.v(TAG, key.getName() + " : " + face.toString());
                        }
                    }
                } else {
                    // Every other value is logged through its own string form.
                    Log.v(TAG, key.getName() + " : " + result.get(key));
                }
            }
            Log.v(TAG, "     for CaptureRequest:");
            // Then the request's keys are logged, so its settings can be compared with the result.
            List<CaptureRequest.Key<?>> requestKeys = request.getKeys();
            for (CaptureRequest.Key<?> key : requestKeys) {
                Log.v(TAG, key.getName() + " : " + request.get(key));
            }
        }
    }
}
