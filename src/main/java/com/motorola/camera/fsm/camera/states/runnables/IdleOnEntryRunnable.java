/*
 * On entering idle with KPI recording on, ends the startup-to-idle record and, if a
 * startup-with-continuous-AF record is open, listens to the auto-focus sub state machine until the
 * first AF success or failure ends that record too. The listener is added directly in run, but its
 * removal is posted to mHandler, so it happens after the AF callback that triggered it has
 * returned.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi.KPI;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.SubStateMachineType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine.AutoFocusStateListener;

/**
 * Complete KPI for start time i.e. Startup to Idle and calculates the
 * time for Startup to AF Complete.
 */
public class IdleOnEntryRunnable extends CameraRunnable implements AutoFocusStateListener {

    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs this
     * runnable; that thread must have a looper, or construction throws.
     */
    private Handler mHandler = new Handler();

    @Override
    public void run(StateKey key, FsmContext context, Object payload) {
        super.run(key, context, payload);
        // With KPI off nothing is recorded and no listener is added, so the AF callbacks below
        // never fire from this runnable.
        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(KPI.TOTAL_STARTUP_O);
            // The listener is only registered when the with-AF record was started; otherwise idle
            // entry ends just the plain startup record.
            if (ARselfieApp.getInstance().getCameraKpi().contains(KPI.TOTAL_STARTUP_W_CAF_O)) {
                // Notify on Auto Focus Complete.
                enableAutoFocusStateListener(true);
            }
        }
    }

    @Override
    public void onAutoFocusSuccess(CaptureResult result, boolean locked) {
        // Success and failure both close the same record, so startup-to-AF time ends at the first
        // AF result whatever its outcome.
        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi()
                    .endKpiRecord(KPI.TOTAL_STARTUP_W_CAF_O);
            // Removal is deferred through the Handler; until it runs, a further AF result would
            // end the record again.
            removeStateListener();
        }
    }

    @Override
    public void onAutoFocusFail(CaptureResult result, boolean locked) {
        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi()
                    .endKpiRecord(KPI.TOTAL_STARTUP_W_CAF_O);
            removeStateListener();
        }
    }

    /**
     * Only final AF results matter for the KPI; scan, inactive and manual focus events are
     * ignored.
     */
    @Override
    public void onAutoFocusInactive(CaptureResult result) {
    }

    @Override
    public void onAutoFocusScan(CaptureResult result) {
    }

    @Override
    public void onManualFocusStarted(CaptureResult result) {
    }

    @Override
    public void onManualFocusCompleted(CaptureResult result) {
    }

    /**
     * Register for Auto Focus state listener.
     *
     * @param enable Enable Auto Focus State listener ?
     */
    private void enableAutoFocusStateListener(boolean enable) {
        // The cast assumes the AUTO_FOCUS sub state machine is an AutoFocusStateMachine; anything
        // else throws ClassCastException.
        AutoFocusStateMachine subStateMachine = (AutoFocusStateMachine) getFsmContext()
                .getSubStateMachine(SubStateMachineType.AUTO_FOCUS);

        if (enable) {
            subStateMachine.addStateListener(this);
        } else {
            subStateMachine.removeStateListener(this);
        }
    }

    /**
     * Remove Auto Focus State Listener.
     */
    private void removeStateListener() {
        // The posted task calls enableAutoFocusStateListener(false), which unregisters this object
        // on the handler's thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                enableAutoFocusStateListener(false);
            }
        });
    }
}
