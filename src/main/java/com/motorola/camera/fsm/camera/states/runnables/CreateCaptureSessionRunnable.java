/*
 * Opens a camera capture session for the current camera and tracks its progress in the
 * camera-status sub state machine. run looks up the surfaces the mode setup requires; if there are
 * none it sends an ERROR trigger, otherwise it marks the session CLOSE and asks CameraService to
 * create it. The session listener then marks it OPEN, sending CREATE_CAMERA_SESSION_COMPLETE once
 * every tracked session is open, or marks it CLOSE and sends ERROR on failure. On close, the
 * static onSessionClosed clears per-camera state and, after the last session closes, resets all
 * sub state machines and releases the surfaces.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.util.Log;
import android.view.Surface;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CreateCaptureSessionListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;

import java.util.List;

/**
 * CreateCaptureSessionRunnable creates the capture session for the current
 * camera with the surfaces required by the mode setup, and tracks the
 * session state in the camera status sub state machine.
 */
public class CreateCaptureSessionRunnable extends CameraRunnable implements CameraListener {

    private static final String TAG = "CreateCaptureSessionRunnable";

    private final CreateCaptureSessionListener mCreateCaptureSessionListener =
            new CreateCaptureSessionListener() {
        @Override
        public void onConfigured(String cameraId,
                                 boolean primaryInternalUse, Surface inputSurface) {
            if (Util.DEBUG) {
                Log.d(TAG, "onConfigured cameraId:" + cameraId);
            }
            // The completion trigger goes out only when the status machine reports every camera
            // session open, so with several sessions each onConfigured records its own camera and
            // only the last one fires it.
            CameraStatusStateMachine subFsm = (CameraStatusStateMachine)
                    getFsmContext().getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
            subFsm.setCameraSession(cameraId,
                    CameraStatusStateMachine.Status.OPEN);

            if (subFsm.allCameraSessionsOpened()) {
                getFsmContext().sendTrigger(
                        new Trigger(Trigger.Event.CREATE_CAMERA_SESSION_COMPLETE));
            }
        }

        @Override
        public void onConfigureFailed(String cameraId) {
            CameraStatusStateMachine subFsm = (CameraStatusStateMachine)
                    getFsmContext().getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
            subFsm.setCameraSession(cameraId,
                    CameraStatusStateMachine.Status.CLOSE);
            // The ERROR trigger carries this runnable's state so the handler knows which step
            // failed.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
        }


        @Override
        public void onClosed(String cameraId) {
            onSessionClosed(cameraId, getFsmContext());
        }
    };

    @Override
    public void run(StateKey key, FsmContext fsmContext, Object arg) {
        // The session is requested asynchronously; the outcome arrives later through the listener
        // callbacks or onError, not through this method.
        super.run(key, fsmContext, arg);

        if (!setupMasterSession(fsmContext)) {
            return;
        }
    }

    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    @Override
    public void onComplete(Void result) {
        // Do nothing.
    }

    /**
     * Static so it can be called with any FsmContext, not only from this runnable's listener.
     */
    static void onSessionClosed(String cameraId, FsmContext fsmContext) {
        if (Util.DEBUG) {
            Log.d(TAG, "onClosed cameraId:" + cameraId);
        }

        CameraStatusStateMachine subFsm = (CameraStatusStateMachine)
                fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
        // A session already marked CLOSE (by setupSession before configuration, or by
        // onConfigureFailed) skips the cleanup below, so a repeated close callback runs it at most
        // once per open session.
        if (CameraStatusStateMachine.Status.CLOSE == subFsm.getCameraSession(cameraId)) {
            // Session already marked closed, nothing more to update.
            return;
        }
        subFsm.setPreviewStatus(cameraId, CameraStatusStateMachine.StreamStatus.STOPPED);
        subFsm.setLinked(cameraId, false);
        subFsm.setCameraSession(cameraId, CameraStatusStateMachine.Status.CLOSE);

        ImageCaptureManager.closeReprocWriter(cameraId);

        // Shared teardown runs only after the last session closes: every sub state machine is
        // reset, the mode's session surfaces are closed and the surface list is cleared before
        // CLOSE_SESSION_COMPLETE is sent.
        if (subFsm.allCameraSessionsClosed()) {
            for (SubStateMachine substateMachine : fsmContext.getSubStateMachines()) {
                substateMachine.resetState();
            }
            fsmContext.getModeSetup().closeSessionSurfaces(fsmContext);
            fsmContext.getSurfaceManager().clearSurfaces();
            fsmContext.sendTrigger(new Trigger(Trigger.Event.CLOSE_SESSION_COMPLETE));
        }
    }

    private boolean setupMasterSession(FsmContext fsmContext) {
        String cameraId = SettingsManager.getCurrentCameraId();
        return setupSession(fsmContext,
                cameraId,
                fsmContext.getSurfaceManager()
                        .getSurfaces(fsmContext.getModeSetup()
                                .getMasterRequiredSurfaceTypes()));
    }

    private boolean setupSession(FsmContext fsmContext,
                                 String cameraId,
                                 List<Surface> surfaces) {

        // A null surface list counts as a setup failure; the ERROR trigger is sent here and false
        // tells the caller not to continue.
        if (surfaces == null) {
            Log.w(TAG, "No capture surface defined!");
            fsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
            return false;
        }

        CameraStatusStateMachine subFsm = (CameraStatusStateMachine)
                fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
        // Marking the session CLOSE first means it becomes OPEN only through onConfigured.
        subFsm.setCameraSession(cameraId, CameraStatusStateMachine.Status.CLOSE);

        if (Util.DEBUG) {
            Log.d(TAG, "setupSession cameraId:" + cameraId);
        }

        CameraService.createCameraSession(cameraId, surfaces,
                this, mCreateCaptureSessionListener);
        return true;
    }

}
