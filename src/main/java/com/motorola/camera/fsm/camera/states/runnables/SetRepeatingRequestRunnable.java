/*
 * Starts the repeating preview or recording stream for a camera and sends SET_REPEATING_COMPLETE
 * to the FSM when the first frame completes. run picks one of three paths from the current
 * settings mode: a repeating burst with the recording builder, a single repeating request from
 * builder 1, or setRepeating, which may build a burst that leaves out the full YUV surface for
 * some frames. Each path passes a listener. On its first completed capture, that listener counts
 * down mRefCnt through sendComplete. On every completed capture, it forwards the result to all sub
 * state machines. Errors reported through onError become an ERROR trigger, and stopRepeating stops
 * the stream and marks it STOPPED.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.SetRepeatingRequestListener;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runnable that issues setRepeatingRequest command to the camera device.
 */
public class SetRepeatingRequestRunnable extends CameraRunnable implements CameraListener {
    private static final String TAG = SetRepeatingRequestRunnable.class.getSimpleName();
    /**
     * Number of first-frame completions still awaited before SET_REPEATING_COMPLETE is sent. run
     * resets it to 1, so the first listener to see a completed capture fires the trigger.
     */
    private int mRefCnt;

    @Override
    public void run(StateKey stateKey, FsmContext context, Object event) {
        super.run(stateKey, context, event);
        final AbstractMode mode = context.getModeSetup();
        final String cameraId = getCameraId(true);

        // Video-type modes choose between the recording builder and builder 1 on the current
        // camera. Other modes go through setRepeating, which may add a frame-skip burst.
        int currentMode = SettingsHelper.getCurrentMode();
        // Reset on every run, because each run creates exactly one listener and its single
        // first-frame report must bring the count to zero.
        mRefCnt = 1;
        if (SettingsHelper.isVideoTypeMode(currentMode)) {
            if (containsRecordingRequest(mode.getStreamingRequests())) {
                // Builder id 5 is the recording request.
                CameraService.setRepeatingBurst(cameraId,
                        Collections.singletonList(mode.getBuilder(5)
                        .build()), this, new SetRepeatingRequestListenerExt(true, cameraId));
            } else {
                CameraService.setRepeatingRequest(cameraId,
                        context.getModeSetup().getBuilder(1).build(),
                        this,
                        new SetRepeatingRequestListenerExt(true, cameraId));
            }
            // The preview status is marked STARTED as soon as the request is issued, not when a
            // frame arrives. stopRepeating reads this status to decide whether there is anything
            // to stop.
            CameraStatusStateMachine sm = (CameraStatusStateMachine) context
                    .getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
            sm.setPreviewStatus(cameraId, CameraStatusStateMachine.StreamStatus.STARTED);
        } else {
            setRepeating(context, true);
        }

    }

    @Override
    public void onError(Exception cse) {
        // Any listener error is turned into an ERROR trigger tagged with the state this runnable
        // ran in.
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    /**
     * Used by the listener's failure logging. It can be overridden so that subclasses log under
     * their own tag.
     */
    protected String getTag() {
        return TAG;
    }

    /**
     * Hands each completed capture result to every sub state machine. Results are dropped while
     * the camera's session is marked CLOSE.
     */
    protected void processForChanges(String cameraId, TotalCaptureResult partialResult) {
        CameraStatusStateMachine sm = (CameraStatusStateMachine) getFsmContext()
                .getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
        if (sm.getCameraSession(cameraId) == CameraStatusStateMachine.Status.CLOSE) {
            return;
        }
        for (SubStateMachine sub : getFsmContext().getSubStateMachines()) {
            sub.onCaptureCompleted(cameraId, partialResult);
        }
    }

    /**
     * When current is true, this uses the current camera, template 1 and the FULL_YUV surface.
     * Otherwise it uses the back mono camera, template 6 and SLV_FULL_YUV.
     */
    protected void setRepeating(FsmContext context, boolean current) {
        int template = current ? 1 : 6;
        CaptureRequest.Builder builder = context.getModeSetup().getBuilder(template);
        final String cameraId = getCameraId(current);
        int inactiveFrameCount = context.getModeSetup().getPreviewFullFrameSkipCount(cameraId);

        Surface previewSurface =
                (context.getSurfaceManager().getSurface(
                        current ? SurfaceManager.SurfaceType.FULL_YUV
                        : SurfaceManager.SurfaceType.SLV_FULL_YUV));

        SetRepeatingRequestListenerExt listener =
                new SetRepeatingRequestListenerExt(true, cameraId);

        // Example: with a skip count of 2 the burst is [all targets, no preview, no preview], so
        // the preview surface gets one frame in every three while the burst repeats. A count of 0,
        // or no such surface, gives a plain repeating request instead.
        if (inactiveFrameCount != 0 && previewSurface != null) {
            // The burst starts with one request that has all targets, followed by
            // requests without the full YUV surface for the frames to skip.
            List<CaptureRequest> requests = new ArrayList<CaptureRequest>(inactiveFrameCount + 1);
            requests.add(builder.build());

            // Remove the preview from the next requests
            builder.removeTarget(previewSurface);

            for (int i = 0; i < inactiveFrameCount; i++) {
                requests.add(builder.build());
            }

            // Restores the builder's targets to what they were on entry. The requests already
            // built keep their own target sets.
            builder.addTarget(previewSurface);
            CameraService.setRepeatingBurst(cameraId, requests, this, listener);
        } else {
            CameraService.setRepeatingRequest(cameraId, builder.build(), this, listener);
        }
        CameraStatusStateMachine sm = (CameraStatusStateMachine) context
                .getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
        sm.setPreviewStatus(cameraId, CameraStatusStateMachine.StreamStatus.STARTED);
    }

    private void setCapture(FsmContext context, boolean current,
            SetRepeatingRequestListenerExt listener) {
        int template = current ? 1 : 6;
        CaptureRequest.Builder builder = context.getModeSetup().getBuilder(template);

        CameraService.capture(getCameraId(current), builder.build(), this, listener);

    }

    /**
     * Returns early when the preview is already STOPPED, so repeated calls issue only one
     * stopRepeatingRequest.
     */
    protected void stopRepeating(FsmContext context, boolean current) {
        final String cameraId = getCameraId(current);
        CameraStatusStateMachine sm = (CameraStatusStateMachine) context
                .getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
        if (CameraStatusStateMachine.StreamStatus.STOPPED == sm.getPreviewStatus(cameraId)) {
            return;
        }

        CameraService.stopRepeatingRequest(cameraId, this);
        sm.setPreviewStatus(cameraId, CameraStatusStateMachine.StreamStatus.STOPPED);
    }

    /**
     * true gives the current camera id from settings; false gives the back mono camera.
     */
    protected String getCameraId(boolean current) {
        return (current) ? SettingsManager.getCurrentCameraId() :
                SettingsManager.getBackMonoCamera();
    }

    /**
     * Each call decrements the count. The trigger, carrying data, is sent on any call that leaves
     * the count at zero or below.
     */
    protected void sendComplete(FsmContext context, Object data) {
        mRefCnt--;
        if (mRefCnt <= 0) {
            context.sendTrigger(new Trigger(
                    Trigger.Event.SET_REPEATING_COMPLETE, data));

        }
    }

    @Override
    public void onComplete(Void v) {
    }

    /**
     * Returns true when any wrapper has id 5, the recording builder id used in run. An empty list
     * gives false.
     */
    private boolean containsRecordingRequest(List<RequestWrapper> requests) {
        for (RequestWrapper data : requests) {
            if (data.mId == 5) {
                return true;
            }
        }

        return false;
    }

    /**
     * Capture callback bound to one camera id. mOneShot limits completion reporting to the first
     * completed capture.
     */
    private class SetRepeatingRequestListenerExt extends SetRepeatingRequestListener {

        private boolean mOneShot;
        private final String mCameraId;

        private SetRepeatingRequestListenerExt(boolean oneShot,
                String cameraId) {
            mOneShot = oneShot;
            mCameraId = cameraId;
        }

        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult partialResult) {
            // The flag is cleared after the first report, so later frames of the repeating stream
            // do not decrement mRefCnt again.
            if (mOneShot) {
                sendComplete(getFsmContext(), null);
                mOneShot = false;
            }
            processForChanges(mCameraId, partialResult);
        }

        @Override
        public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp) {
        }

        @Override
        public void onCaptureFailed(CaptureRequest request, CaptureFailure failure) {
            // Failures are only logged, and only in debug builds. They trigger neither an error
            // nor a completion.
            if (Util.DEBUG) {
                // Ignore flushed requests to prevent spamming log.
                if (CaptureFailure.REASON_FLUSHED != failure.getReason()) {
                    Log.d(getTag(), "onCaptureFailed cid:" + mCameraId + " failure:" + failure
                            .getReason());
                }
            }
        }

        @Override
        public void onCaptureSequenceAborted(int sequenceId) {
        }

        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {
        }
    }
}
