/*
 * Closes every camera that the camera status sub state machine reports open, most recently opened
 * first, after clearing the context's surfaces and mode builders. closeAllCameras is shared with
 * the app close path, and each caller passes itself as listener. Here, success cancels background
 * captures, while an error also sends ERROR for the current state.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;

import java.util.Collections;
import java.util.List;

/**
 * Closes all open cameras
 */
public class CloseCameraRunnable extends CameraRunnable implements CameraListener {

    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        super.run(state, fsmContext, data);
        closeAllCameras(fsmContext, this);
    }

    @Override
    public void onComplete(Void e) {
        CaptureRecord.cancelCapturesInBgQueue();
    }

    @Override
    public void onError(Exception e) {
        CaptureRecord.cancelCapturesInBgQueue();
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    /**
     * The same listener is passed to the close call for each camera.
     */
    static void closeAllCameras(FsmContext context, CameraListener cameraListener) {
        context.getSurfaceManager().clearSurfaces();
        context.clearModesBuilders();
        CameraStatusStateMachine cameraStatusStateMachine
                = (CameraStatusStateMachine) context.getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
        // Collections.reverse below reverses the list returned by getOpenCameraIds in place; for
        // example, open order [0, 1] closes 1 and then 0.
        List<String> cameraIds = cameraStatusStateMachine.getOpenCameraIds();
        // reverse list so that the last opened camera gets closed first
        Collections.reverse(cameraIds);
        for (String cameraId : cameraIds) {
            CameraService.closeCamera(cameraId, cameraListener);
        }
    }
}
