/*
 * Registers a masks-list state and a licenses state that has the masks-list state as its parent in
 * the camera state machine. The masks-list state sends ERROR to the error state after storing the
 * error, CLOSE_APP to the close state and INACTIVE_TIMEOUT to the inactivity state. The licenses
 * state adds only BACK_KEY, which leads to the history state. Other states reach the licenses
 * screen through getEntryTransitions, which records a state name in the HISTORY bundle on the way
 * in.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;

public class MasksListStates implements iCameraState {
    public static final StateKey MASKS_LIST_KEY              = new StateKey(StateKey.Key.MASKS_LIST);

    public static final StateKey MASKS_LIST_LICENSES_KEY     = new StateKey(StateKey.Key.MASKS_LIST,
                                                                             StateKey.Key.LICENSES);


    @Override
    public void configure(final CameraFsm.Builder builder) {
        // Built into a local first because the licenses state below takes this exact object as its
        // parent.
        CameraState maskListState = CameraState.builder().state(MASKS_LIST_KEY)
            // An Error brings us to the error dialog
            .transition(CameraTransition.builder()
                    .event(Trigger.Event.ERROR)
                    .to(ErrorState.ERROR_KEY)
                    .doBefore(new StoreErrorRunnable())
                    .build())
            .transition(CameraTransition.builder()
                    .event(Trigger.Event.CLOSE_APP)
                    .to(Main.CLOSE_KEY).build())

                    /*
                     * This timeout fires when the system has been idle for sufficient time
                     */
            .transition(CameraTransition.builder()
                            .event(Trigger.Event.INACTIVE_TIMEOUT)
                            .to(Main.INACTIVITY_KEY).build()
                    ).build();
        builder.addState(maskListState);


        // The child key pairs MASKS_LIST with LICENSES, and BACK_KEY is its only own transition.
        builder.addState(CameraState.builder().state(MASKS_LIST_LICENSES_KEY).parent(maskListState)
            .transition(CameraTransition.builder().event(Trigger.Event.BACK_KEY)
                    .to(HistoryState.HISTORY_KEY).build())
            .build());

    }

    /**
     * Transition into the licenses screen, remembering the given state in the history bundle.
     */
    public static CameraTransition getEntryTransitions(final StateKey toState) {
        // toState.toString() is evaluated once, when this transition is built, so the stored
        // HISTORY_STATE string is fixed per call and is not read again when LICENSES fires. The
        // store is wrapped in a CameraListRunnable as the doBefore step, so it runs before the
        // move into the licenses state.
        return CameraTransition.builder().event(Trigger.Event.LICENSES)
                              .to(MASKS_LIST_LICENSES_KEY)
                              .doBefore(new CameraListRunnable.Builder()
                                      .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                              "HISTORY_STATE", toState.toString()))
                   .build()).build();
    }
}
