package com.motorola.camera.fsm.camera.states.modes;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.iCameraState;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;

/**
 * Shared base for the mode state classes: each mode has a parent state and
 * an idle state beneath it.
 *
 */
public abstract class AbstractModeStates implements iCameraState {

    /**
     * Build the states and add them to the FSM builder.
     */
    public void configure(CameraFsm.Builder builder) {
        // The parent is built once and handed to the idle state, so the idle state inherits the
        // parent's error, close, unavailable and exit transitions.
        CameraState parent = getParentState();
        builder.addState(parent);
        // The parent is added before its child, so the parent state is already in the builder when
        // the idle state refers to it.
        builder.addState(getIdleState(parent));
    }

    /**
     * @return The parent state key (this is "photo" for photoMode and "video"
     *         for videoMode).
     */
    protected abstract StateKey getParentStateKey();

    /**
     * @return The idle {@link StateKey} for this state subclass.
     */
    protected abstract StateKey getIdleStateKey();

    /**
     * The parent state defines the transitions shared by the modes: error,
     * closing the app, camera unavailable and exit.
     */
    protected CameraState getParentState() {
        // A new parent state is built on every call, so call this once per configure and share the
        // result.
        return CameraState.builder()
                .state(getParentStateKey())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_UNAVAILABLE)
                        .to(Main.EXIT_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.EXIT)
                        .to(Main.EXIT_KEY)
                        .build())
                .build();

    }

    /**
     * Builds the idle state of the mode.
     *
     * @param parent This is the parent state that this idle state belongs to.
     */
    protected abstract CameraState getIdleState(CameraState parent);

    /***
     * Records in the mode bundle that the back key was pressed.
     */
    class StoreBackKeyRunnable extends CameraRunnable {

        @Override
        public void run(StateKey fromState, FsmContext fsm, Object obj) {
            // The base run goes first, and the flag is set after it.
            super.run(fromState, fsm, obj);
            // Setting the flag in the mode bundle lets code after the transition tell a back-key
            // exit apart from other exits to the same state.
            fsm.getBundle(FsmContext.BundleType.MODE).putBoolean("BACK_KEY", true);
        }
    };
}
