package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi.KPI;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.OpenCameraListener;
import com.motorola.camera.device.exception.CameraExceptionWrapper;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.SubStateMachineType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine.Status;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.settings.SettingsManager;

public class OpenCameraRunnable extends CameraRunnable implements CameraListener {


    /**
     * Camera lifecycle callbacks keep the CAMERA_STATUS sub state machine in sync and raise FSM
     * triggers when all cameras reach a state.
     */
    private final OpenCameraListener mOpenCameraListener = new OpenCameraListener() {

        @Override
        public void onOpened(String cameraId) {
            final CameraStatusStateMachine cameraStateMachine = (CameraStatusStateMachine) getFsmContext()
                    .getSubStateMachine(SubStateMachineType.CAMERA_STATUS);

            cameraStateMachine.setCameraOpen(cameraId, Status.OPEN);

            // OPEN_COMPLETE is sent only once every tracked camera reports open, so multi-camera
            // setups wait for the last one.
            if (cameraStateMachine.allCamerasOpen()) {
                getFsmContext().sendTrigger(new Trigger(Event.OPEN_COMPLETE, null));
            }

            if (Util.KPI) {
                ARselfieApp.getInstance().getCameraKpi().endKpiRecord(KPI.START_TO_HAL_OPEN);
            }
        }

        @Override
        public void onDisconnected(String cameraId) {
            final CameraStatusStateMachine cameraStateMachine = (CameraStatusStateMachine) getFsmContext()
                    .getSubStateMachine(SubStateMachineType.CAMERA_STATUS);

            cameraStateMachine.setCameraOpen(cameraId, Status.CLOSE);
        }

        @Override
        public void onError(String cameraId, int error) {
            final CameraStatusStateMachine cameraStateMachine = (CameraStatusStateMachine) getFsmContext()
                    .getSubStateMachine(SubStateMachineType.CAMERA_STATUS);
            cameraStateMachine.setCameraOpen(cameraId, Status.CLOSE);
            // Any device error marks the camera closed and moves the FSM to ERROR with no state
            // payload.
            getFsmContext().sendTrigger(new Trigger(Event.ERROR, null));
        }

        @Override
        public void onClosed(String cameraId) {
            final CameraStatusStateMachine cameraStateMachine = (CameraStatusStateMachine) getFsmContext()
                    .getSubStateMachine(SubStateMachineType.CAMERA_STATUS);

            cameraStateMachine.setCameraOpen(cameraId, Status.CLOSE);

            // Sub state machines are reset only after the last camera closes, before
            // CLOSE_CAMERA_COMPLETE is sent, so the next state starts fresh.
            if (cameraStateMachine.allCamerasClosed()) {
                getFsmContext().getSubStateMachines().forEach(SubStateMachine::resetState);
                getFsmContext().sendTrigger(new Trigger(Event.CLOSE_CAMERA_COMPLETE, null));
            }
        }

    };

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object payload) {
        super.run(stateKey, fsmContext, payload);

        final CameraStatusStateMachine cameraStateMachine = (CameraStatusStateMachine) fsmContext.
                getSubStateMachine(SubStateMachineType.CAMERA_STATUS);
        // Status is cleared first so cameras from a previous session do not count toward
        // allCamerasOpen.
        cameraStateMachine.clear();

        final String selectedCamera = SettingsManager.getCameraId();

        // The current camera is set before the settings hook and the open call, which read it.
        SettingsManager.setCurrentCamera(selectedCamera);
        postCameraSettingsSetup(selectedCamera);

        fsmContext.getSubStateMachines().forEach(SubStateMachine::resetState);

        // The camera is registered as CLOSE and master before opening, so onOpened has an entry to
        // update.
        cameraStateMachine.setCameraOpen(selectedCamera, Status.CLOSE);
        cameraStateMachine.setMaster(selectedCamera, true);
        CameraService.openCamera(selectedCamera, this, mOpenCameraListener);
    }

    /**
     * Hook for subclasses to adjust settings for the chosen camera; it does nothing here.
     */
    protected void postCameraSettingsSetup(String currentCameraId) {

    }

    @Override
    public void onComplete(Void param) {
        MotFaceMask.init();
    }

    @Override
    public void onError(Exception e) {
        // This is the open call's own failure, as opposed to the device's onError callback; it
        // reports the current state and the exception, so the error popup can tell a camera
        // disabled by policy from one in use.
        getFsmContext().sendTrigger(new Trigger(Event.ERROR, new CameraExceptionWrapper(
                getState(), e, null, ErrorState.NON_HAL_CAMERA_ERROR)));
    }

}
