/*
 * Defines photo mode's two FSM states: the PHOTO parent state, built by AbstractModeStates with
 * the shared error, close, unavailable and exit transitions, and the PHOTO_IDLE child state built
 * here. AbstractModeStates.configure adds the parent first and then passes it into getIdleState,
 * so the idle state is linked to that parent. The idle state's transitions lead to camera
 * switching, single shot, mode switching, inactivity, the photo roll, the top bar, the viewfinder,
 * the masks list, the gallery and exit. Both long-press routes go to video's wait-for-memory state
 * after UpdateRecordIdRunnable has set new ids on the captured video data.
 */
package com.motorola.camera.fsm.camera.states.modes;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MasksListStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.runnables.IdleOnEntryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.LongPressGuardRunnable;

public class PhotoStates extends AbstractModeStates {

    /**
     * Single-part key for the parent state; it is returned by getParentStateKey, so the base class
     * builds the parent state under it.
     */
    public static final StateKey PHOTO_KEY = new StateKey(StateKey.Key.PHOTO);

    /**
     * Two-part key, PHOTO then IDLE, for the idle child; it is also passed to the entry-transition
     * helpers as the state those transitions start from.
     */
    public static final StateKey PHOTO_IDLE_KEY = new StateKey(StateKey.Key.PHOTO,
            StateKey.Key.IDLE);

    protected StateKey getParentStateKey() {
        return PHOTO_KEY;
    }

    protected StateKey getIdleStateKey() {
        return PHOTO_IDLE_KEY;
    }

    /**
     *  Get photo mode's idle state.
     *
     *  @param parent a PARENT state to inherit from
     *  @return the photo idle state
     */
    public CameraState getIdleState(CameraState parent) {
        // The same video target is reached in two ways: a KEY event passes only when
        // KeyGuardRunnable sees a LONG_PRESS condition, and a LONG_PRESS event passes only when
        // LongPressGuardRunnable allows it. BACK_KEY exits after StoreBackKeyRunnable sets the
        // BACK_KEY flag in the MODE bundle.
        return CameraState.builder()
                // Common settings:
                .state(getIdleStateKey())
                .parent(parent)
                .alwaysCode(new IdleOnEntryRunnable())
                // Transitions specific to photo idle:
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.FRONT_BACK_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.KEY)
                        .to(VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY)
                        .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.LONG_PRESS))
                        .doBefore(new UpdateRecordIdRunnable())
                        .build())
                .transitions(SingleShotStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(CameraModeSwitch.getPortraitEntryTransitions(PHOTO_IDLE_KEY,
                        Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getLandscapeEntryTransitions(PHOTO_IDLE_KEY,
                        Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOUNCE_GALLERY_TAB)
                        .to(PhotoRollStates.PHOTO_ROLL_BOUNCE_TAB_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .to(VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY)
                        .guard(new LongPressGuardRunnable())
                        .doBefore(new UpdateRecordIdRunnable())
                        .build())

                        // Entry transitions
                .transition(TopBarStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(ViewfinderStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(MasksListStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(CameraModeSwitch.getSwitchEntryTransitions())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .to(Main.EXIT_KEY)
                        .doBefore(new AbstractModeStates.StoreBackKeyRunnable())
                        .build())
                .transitions(GalleryStates.getEntryTransitions(PHOTO_IDLE_KEY)).build();
    }

    /***
     * Sets new session and sequence ids on the captured video data before recording starts.
     */
    class UpdateRecordIdRunnable extends CameraRunnable {

        /**
         * Runs as the doBefore action of the two long-press transitions, so the ids are set before
         * the FSM enters VIDEO_WAIT_FOR_MEMORY_KEY.
         */
        @Override
        public void run(StateKey fromState, FsmContext fsm, Object obj) {
            // Calls the base runnable first, so whatever CameraRunnable.run does still happens
            // before the ids change.
            super.run(fromState, fsm, obj);
            // The session id and then the sequence id are both set on the object returned by
            // getCapturedVideoData.
            fsm.getCapturedVideoData().setSessionId();
            fsm.getCapturedVideoData().setSeqId();
        }

    }

}
