/*
 * Defines the top-bar part of the camera state machine: a parent TOP_BAR state and two children,
 * TOP_BAR_IDLE and TOP_BAR_UPDATE. Another state enters through the transition from
 * getEntryTransitions, which records where it came from and then lands in the idle child. From
 * idle, TOP_BAR_CLOSE and BACK_KEY go to the history state, and TOP_BAR_UPDATE goes either to the
 * update child or to a mode change, chosen by TopBarGuardRunnable. The parent supplies the ERROR,
 * CLOSE_APP and INACTIVE_TIMEOUT exits for both children, and its exit code clears the TOP_BAR
 * bundle.
 */
package com.motorola.camera.fsm.camera.states;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.TopBarGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.UpdatePreviewRunnable;

/**
 * Top bar states.
 */
public class TopBarStates implements iCameraState {

    /**
     * State keys.
     */
    public static final StateKey TOP_BAR_KEY = new StateKey(StateKey.Key.TOP_BAR);
    public static final StateKey TOP_BAR_IDLE_KEY = new StateKey(StateKey.Key.TOP_BAR,
            StateKey.Key.IDLE);
    public static final StateKey TOP_BAR_UPDATE_KEY = new StateKey(StateKey.Key.TOP_BAR,
            StateKey.Key.UPDATE);

    /**
     * Builds the TOP_BAR_OPEN transition that other states add to enter the top bar. Its doBefore
     * list first stores from.toString() as HISTORY_STATE in the HISTORY bundle, so a later move to
     * HistoryState has a state to return to, and then stores the event data in the TOP_BAR bundle.
     * from must be non-null, because toString is called while the transition is built.
     */
    public static CameraTransition getEntryTransitions(StateKey from) {
        return CameraTransition.builder()
                .event(Trigger.Event.TOP_BAR_OPEN)
                .to(TOP_BAR_IDLE_KEY)
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                "HISTORY_STATE", from.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.TOP_BAR))
                        .build())
                .build();
    }

    /**
     * The parent state is built into a local before either child, because each child passes that
     * same object to parent(). The idle child has a TOP_BAR_OPEN transition with no destination,
     * which only re-stores the event data.
     */
    public void configure(CameraFsm.Builder builder) {
        /**
         * Parent State
         */
        CameraState topBar = CameraState.builder()
                .state(TOP_BAR_KEY)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.TOP_BAR, true))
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
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build()).build();
        // The parent is registered before its children, using the same instance the children
        // reference.
        builder.addState(topBar);
        /**
         * Child State
         */
        builder.addState(CameraState.builder()
                .state(TOP_BAR_IDLE_KEY)
                .parent(topBar)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_OPEN)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.TOP_BAR))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_CLOSE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_UPDATE)
                        .to(TOP_BAR_UPDATE_KEY)
                        .guard(new TopBarGuardRunnable(false))
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.TOP_BAR))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_UPDATE)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new TopBarGuardRunnable(true))
                        .doBefore(new StoreUpdateTypeAndUseCaseRunnable(
                                Constants.UseCase.TOP_BAR_CHANGE))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.VIDEO_CAPTURE)
                        .to(VideoStates.VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new RecordingGuardRunnable())
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                "CLOSE_ON_STOP", true))
                        .event(Trigger.Event.CLOSE_APP)
                        .to(VideoStates.VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .build());
        /**
         * Child State
         */
        builder.addState(CameraState.builder()
                .state(TOP_BAR_UPDATE_KEY)
                .parent(topBar)
                .alwaysCode(new UpdatePreviewForTopbarRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());
    }

    /**
     * Guard for the idle child's CLOSE_APP transition. It passes only when the VIDEO bundle holds
     * VIDEO_RECORDING set to true, and a missing key counts as false. When it passes,
     * CLOSE_ON_STOP is stored and the FSM goes to video stop-capture instead of closing directly.
     */
    public class RecordingGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext fsmData, Object data) {
            return fsmData.getBundle(FsmContext.BundleType.VIDEO)
                    .getBoolean("VIDEO_RECORDING", false);
        }
    }

    /**
     * doBefore for the TOP_BAR_UPDATE branch that goes to a mode change. It runs the parent's
     * use-case step with TOP_BAR_CHANGE, then forwards the update type from the event data.
     */
    private static class StoreUpdateTypeAndUseCaseRunnable extends StoreModeUseCaseRunnable {
        public StoreUpdateTypeAndUseCaseRunnable(Constants.UseCase useCase) {
            super(useCase);
        }

        @Override
        public void run(StateKey currentState,FsmContext fsmData, Object data) {
            super.run(currentState, fsmData, data);

            // data must be a Bundle, or the cast throws ClassCastException. If the key is absent,
            // getSerializable returns null, and null is stored under SETTING_UPDATE_TYPE.
            fsmData.getBundle(FsmContext.BundleType.SETTINGS).putSerializable(
                    "SETTING_UPDATE_TYPE", ((Bundle)data).getSerializable("SETTING_UPDATE_TYPE"));
        }
    }

    /**
     * Leaves all behaviour to UpdatePreviewRunnable. It runs as the always code of TOP_BAR_UPDATE,
     * which returns to history on SET_REPEATING_COMPLETE.
     */
    private class UpdatePreviewForTopbarRunnable extends UpdatePreviewRunnable {
        @Override
        public void run(StateKey currentState,FsmContext fsmData, Object data) {
            super.run(currentState, fsmData, data);
        }
    }
}
