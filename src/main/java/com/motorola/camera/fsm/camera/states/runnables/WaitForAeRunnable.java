/*
 * Holds up progress until auto exposure is no longer searching, then sends AE_READY. run reads the
 * current camera's latest exposure state. If that state is searching and the FLASH setting is not
 * 1, the runnable registers itself as an exposure listener; otherwise it sends AE_READY at once.
 * As a listener, it sends AE_READY on a state change to anything other than searching and posts
 * its own removal to the handler.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.settings.SettingsManager;

public class WaitForAeRunnable extends CameraRunnable implements ExposureStateMachine.ExposureListener {
    private static final String TAG = WaitForAeRunnable.class.getSimpleName();
    /**
     * Bound to the looper of the thread that constructs this runnable. That thread must have a
     * Looper, or the Handler constructor throws.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onExposureStateChange(Integer oldState, Integer newState) {
        if (newState != CaptureResult.CONTROL_AE_STATE_SEARCHING) {
            // Removal is deferred to the handler instead of being made inside this callback.
            mHandler.post(() -> getExposureStateMachine().removeStateListener(this));
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.AE_READY));
        }
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsm, Object data) {
        super.run(stateKey, fsm, data);
        ExposureStateMachine exposureStateMachine = getExposureStateMachine();
        ExposureStateMachine.ExposureInfo exposureInfo =
                exposureStateMachine.getExposureInfo(SettingsManager.getCurrentCameraId());
        // Missing exposure info, or a null state, counts as not searching, so AE_READY is sent
        // immediately.
        Integer state = (exposureInfo != null) ? exposureInfo.mState : null;
        boolean deviceSearching = ((state != null) && (CaptureResult
                .CONTROL_AE_STATE_SEARCHING
                == state));
        boolean exposureLocked = false;
        int flash = (Integer) SettingsManager
                .get(SettingsManager.FLASH).getValue();
        // A FLASH setting value of 1 skips the wait even while AE is searching. The setting's
        // value must be an Integer for the cast to succeed.
        if (1 == flash) {
            exposureLocked = true;
        }

        if (!exposureLocked && deviceSearching) {
            if (Util.DEBUG) {
                Log.d(TAG, "AE is searching, waiting for convergence...");
            }
            exposureStateMachine.addStateListener(this);
        } else {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.AE_READY));
        }
    }

    /**
     * Looks up the EXPOSURE sub state machine from the context on every call instead of caching
     * it.
     */
    private ExposureStateMachine getExposureStateMachine() {
        return (ExposureStateMachine) getFsmContext()
                .getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE);
    }

    /**
     * Only state changes matter for the wait, so the remaining exposure callbacks do nothing.
     */
    @Override
    public void onExposureChange(ExposureStateMachine.ExposureInfo exposureInfo) {
    }

    @Override
    public void onExposureFlashStateChange(Integer oldState, Integer newState) {
    }

    @Override
    public void onExposureLockChange(boolean locked) {
    }

    @Override
    public void onExposureModeChange(int oldMode, int newMode) {
    }
}
