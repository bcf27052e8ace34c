/*
 * Gives each CaptureRequestListener callback an empty body, so a subclass overrides only the
 * events it cares about.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

@SuppressWarnings("deprecation")
public class CaptureRequestAdapter extends CaptureRequestListener {
    @Override
    public void onCaptureProgressed(CaptureRequest request, CaptureResult result) {

    }

    @Override
    public void onCaptureStarted(CaptureRequest request, long timestamp) {

    }

    /**
     * Does not call dumpCapture; a subclass that wants the verbose dump must call it from its own
     * override.
     */
    @Override
    public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result) {

    }

    @Override
    public void onCaptureFailed(CaptureRequest request, CaptureFailure failure) {

    }

    @Override
    public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {

    }

    @Override
    public void onCaptureSequenceAborted(int sequenceId) {

    }
}
