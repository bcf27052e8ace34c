/*
 * Builds a single capture request for the current camera, submits it through CameraService and
 * turns the per-frame callbacks into FSM triggers. Capture start and completion are first handed
 * to ImageCaptureManager; if it refuses either, an ERROR trigger for the current state is sent.
 * Otherwise completion sends CAPTURE_COMPLETE and forwards the result to every sub state machine.
 * mIsComplete is cleared at each run and set once the request either completes or fails, so
 * callers can poll isComplete. Subclasses can change the camera id, the request builders and the
 * triggers sent.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureRequestListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collections;
import java.util.List;

/**
 * Submits a capture request on the current camera
 */
public class CaptureRequestRunnable extends CameraRunnable implements CameraListener {

    private static final String TAG = CaptureRequestRunnable.class.getSimpleName();

    private String mCameraId;
    /**
     * False from the start of run until onCaptureCompleted or onCaptureFailed fires; read through
     * isComplete.
     */
    protected boolean mIsComplete;

    private final CaptureRequestListener mCaptureRequestListener = new CaptureRequestListener() {
        @Override
        public void onCaptureStarted(CaptureRequest captureRequest, long timestamp) {
            // A false return from ImageCaptureManager ends the capture with an ERROR trigger.
            if (!ImageCaptureManager.onCaptureStarted(mCameraId, captureRequest, timestamp)) {
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
            }
        }

        @Override
        public void onCaptureProgressed(CaptureRequest captureRequest,
                                        CaptureResult captureResult) {}

        @Override
        public void onCaptureCompleted(CaptureRequest captureRequest,
                                       TotalCaptureResult captureResult) {
            dumpCapture(captureRequest,captureResult);
            // Marked complete before ImageCaptureManager decides success, so isComplete is true on
            // both the success and the error path.
            mIsComplete = true;
            if (ImageCaptureManager.onCaptureCompleted(mCameraId, captureRequest, captureResult)) {
                sendComplete();
                // CAPTURE_COMPLETE is sent before the sub state machines see the result.
                processForChanges(captureResult);
            } else {
                sendError();
            }
        }

        @Override
        public void onCaptureFailed(CaptureRequest captureRequest,
                                    CaptureFailure captureFailure) {
            if (Util.DEBUG) {
                // The tag, when set, is taken to be an Integer sequence id and logged in hex; for
                // example 26 prints as 0x0000001a.
                Integer seqId = (Integer) captureRequest.getTag();
                if (seqId != null) {
                    Log.d(TAG, String.format("onCaptureFailed seqId:0x%08x", seqId));
                } else {
                    Log.d(TAG, "onCaptureFailed");
                }
            }
            mIsComplete = true;
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
        }

        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {}

        @Override
        public void onCaptureSequenceAborted(int sequenceId) {}
    };

    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        super.run(state, fsmContext, data);
        mIsComplete = false;
        // The camera id is fixed at run time and reused by every callback of this capture.
        mCameraId = getCameraId();

        List<CaptureRequest.Builder> builders = getBuilders();
        // Exactly one builder is needed; any other count, including an empty list from a subclass,
        // sends ERROR instead of capturing.
        if (builders.size() == 1) {
            CameraService.capture(mCameraId, builders.get(0).build(), this, mCaptureRequestListener);
        } else {
            Log.e(TAG, "No builders available for capture");
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
        }
    }

    @Override
    public void onError(Exception e) {
        sendError();
    }

    @Override
    public void onComplete(Void e) {
        //Do nothing, not called
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    protected List<CaptureRequest.Builder> getBuilders() {
        // The capture type 3 is passed unchanged to the mode setup, which returns the one builder
        // used.
        int captureType = 3;
        return Collections.singletonList(getFsmContext().getModeSetup().getBuilder(captureType));
    }

    /**
     * @param captureResult Capture result to process for changes
     */
    protected void processForChanges(TotalCaptureResult captureResult) {
        // Each sub state machine gets the completed result together with the camera id, in the
        // order getSubStateMachines returns them.
        for (SubStateMachine subSubStateMachine : getFsmContext().getSubStateMachines()) {
            subSubStateMachine.onCaptureCompleted(mCameraId, captureResult);
        }
    }

    protected void sendError() {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    protected void sendComplete() {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
    }

    protected String getCameraId() {
        return SettingsManager.getCurrentCameraId();
    }
}
