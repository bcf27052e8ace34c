/*
 * Registers the HISTORY state, which moves on at once by itself. It holds three AUTO_ADVANCE
 * transitions, to photo idle, video idle and video capturing. Each is guarded by a
 * HistoryGuardRunnable given that same target key. When the state is left, its exit code clears
 * the HISTORY bundle.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.HistoryGuardRunnable;

public class HistoryState implements iCameraState {

    public static final StateKey HISTORY_KEY = new StateKey(StateKey.Key.HISTORY);

    @Override
    public void configure(CameraFsm.Builder builder) {

        CameraState stateConfig = CameraState.builder()
                .state(HISTORY_KEY)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.HISTORY))
                .autoTransition(true)
                .transition(getHistoryStateTransition(PhotoStates.PHOTO_IDLE_KEY))
                .transition(getHistoryStateTransition(VideoStates.VIDEO_IDLE_KEY))
                .transition(getHistoryStateTransition(VideoStates.VIDEO_CAPTURING_KEY))
                .build();
        builder.addState(stateConfig);
    }

    private CameraTransition getHistoryStateTransition(StateKey candidate) {
        return CameraTransition.builder()
                .event(Trigger.Event.AUTO_ADVANCE)
                .to(candidate)
                .guard(new HistoryGuardRunnable(candidate))
                .build();
    }
}
