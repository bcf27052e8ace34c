/*
 * A single VIEWFINDER state that applies a requested viewfinder value. The VIEWFINDER_SWITCH
 * transition from getEntryTransitions stores the origin state as HISTORY_STATE and copies the
 * event data into the VIEWFINDER bundle. While in the state, ViewfinderChangeRunnable reads that
 * bundle and writes the value to SettingsManager. The state is marked for auto transition, with
 * AUTO_ADVANCE leading back to the history state. ERROR and CLOSE_APP leave early, and exit code
 * clears the VIEWFINDER bundle.
 */
package com.motorola.camera.fsm.camera.states;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.settings.SettingsManager;

/**
 * Viewfinder state definition. Applies the requested viewfinder setting and then
 * returns to the previous state.
 */
public class ViewfinderStates implements iCameraState {

    /**
     * State key.
     */
    public static final StateKey VIEWFINDER_KEY
            = new StateKey(StateKey.Key.VIEWFINDER);

    /**
     * autoTransition(true) is paired with the AUTO_ADVANCE transition, so the state returns to
     * HistoryState without any outside event.
     */
    public void configure(CameraFsm.Builder builder) {
        builder.addState(CameraState.builder()
                .state(VIEWFINDER_KEY)
                .alwaysCode(new ViewfinderChangeRunnable())
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.VIEWFINDER, true))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());
    }

    /**
     * from must be non-null, because toString is called when the transition is built. The stored
     * HISTORY_STATE is what HistoryState later uses to return.
     */
    public static CameraTransition getEntryTransitions(StateKey from) {
        return CameraTransition.builder()
                .event(Trigger.Event.VIEWFINDER_SWITCH)
                .to(VIEWFINDER_KEY)
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                "HISTORY_STATE", from.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.VIEWFINDER))
                        .build())
                .build();
    }

    private static class ViewfinderChangeRunnable extends CameraRunnable {
        public void run(StateKey currentState, FsmContext fsmData, Object data) {
            super.run(currentState, fsmData, data);

            Bundle bundle = fsmData.getBundle(FsmContext.BundleType.VIEWFINDER);
            if (bundle != null) {
                // -1 marks a missing value. For example, VIEWFINDER = 2 in the bundle calls
                // SettingsManager.set with 2, while a missing key yields -1 and nothing is
                // written.
                int newViewfinder = bundle.getInt("VIEWFINDER", -1);
                if (newViewfinder != -1) {
                    SettingsManager.set(SettingsManager.VIEWFINDER, newViewfinder);
                }
            }
        }
    }
}
