/*
 * Registers or unregisters a camera availability callback with CameraService, depending on the
 * flag given at construction. When registering, the callback turns each camera becoming available
 * or unavailable into a CAMERA_AVAILABLE or CAMERA_UNAVAILABLE trigger that carries the camera id.
 * A failed service call becomes an ERROR trigger for the current state.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraManager;
import android.support.annotation.NonNull;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

/**
 * Adds or removes camera availability listeners
 */
public class AddOrRemoveAvailabilityCallbackRunnable extends CameraRunnable implements CameraListener {

    /**
     * True to register a new callback, false to make the same service call with a null callback.
     */
    private final boolean mAdd;

    public AddOrRemoveAvailabilityCallbackRunnable(boolean add) {
        mAdd = add;
    }

    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        super.run(state, fsmContext, data);
        CameraManager.AvailabilityCallback callback = null;
        if (mAdd) {
            callback = new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(@NonNull String cameraId) {
                    getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAMERA_AVAILABLE, cameraId));
                }

                @Override
                public void onCameraUnavailable(@NonNull String cameraId) {
                    getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAMERA_UNAVAILABLE, cameraId));
                }
            };
        }
        // The runnable passes itself as the CameraListener, so the outcome of this call arrives in
        // onError or onComplete.
        CameraService.addRemoveAvailabilityListener(this, callback);
    }

    @Override
    public void onError(Exception e) {
        // Reports the failure against the state this runnable ran in, as returned by getState().
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    @Override
    public void onComplete(Void e) {
        //Did run, do nothing
    }
}
