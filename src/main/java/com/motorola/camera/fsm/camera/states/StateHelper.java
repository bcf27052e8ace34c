package com.motorola.camera.fsm.camera.states;

import android.support.annotation.NonNull;

import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * FSM Helper class. Used to get possible transitions and related check for some states.
 */
public class StateHelper {
    /**
     * Single-element and unmodifiable, so callers of getAppInitStateKeys and getCameraSwitchKeys
     * share one list and cannot change it.
     */
    private static final Collection<StateKey> STATE_KEYS_APP_INIT
            = Collections.singletonList(CameraModeSwitch.MODE_KEY);

    private static final Collection<StateKey> STATE_KEYS_CAMERA_OPEN
            = Collections.singletonList(CameraModeSwitch.MODE_OPEN_CAMERA_KEY);

    /**
     * Holds both the wait-for-surfaces key and the mode key; set once in the static block below.
     */
    private static final Collection<StateKey> STATE_KEYS_MODE_INIT;

    private static final Collection<StateKey> STATE_KEYS_MODE_TEARDOWN
            = Collections.singletonList(CameraModeSwitch.MODE_TEARDOWN_KEY);

    /**
     * One entry per mode that getIdleStateKey maps, photo then video.
     */
    private static final Collection<StateKey> STATE_KEYS_IDLE;

    private static final Collection<StateKey> STATE_KEYS_APP_CLOSING;

    static {
        // Each list is built mutable and then wrapped, so the public getters hand out read-only
        // views.
        List<StateKey> temp = new ArrayList<>(2);
        temp.add(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY);
        temp.add(CameraModeSwitch.MODE_KEY);
        STATE_KEYS_MODE_INIT = Collections.unmodifiableList(temp);

        // Only two keys are added, so the extra capacity of 5 goes unused.
        temp = new ArrayList<>(2 + 3);
        temp.add(PhotoStates.PHOTO_IDLE_KEY);
        temp.add(VideoStates.VIDEO_IDLE_KEY);
        STATE_KEYS_IDLE = Collections.unmodifiableList (temp);

        // Entering either the error state or the close state counts as app closing.
        temp = new ArrayList<>(2);
        temp.add(ErrorState.ERROR_KEY);
        temp.add(Main.CLOSE_KEY);
        STATE_KEYS_APP_CLOSING = Collections.unmodifiableList(temp);
    }

    /**
     * Get the possible transitions for the given modes.
     *
     * @param event         Event for the transition
     * @param modes         Collection of possible modes for the transitions
     * @return Collection of Transition objects
     */
    public static List<CameraTransition> getIdleTransitions(@NonNull Trigger.Event event,
            @NonNull Collection<Integer> modes) {
        // Builds the transitions with no doBefore or doAfter runnables.
        return getIdleTransitions(event,modes,null,null);
    }

    /**
     * Builds one guarded transition per mode, all on the same event. At run time only the
     * transition whose guard matches the current mode can fire. For example, modes {0, 1} gives
     * two transitions, to photo idle and to video idle.
     */
    static List<CameraTransition> getIdleTransitions(@NonNull Trigger.Event event,
            @NonNull Collection<Integer> modes, CameraRunnable doBefore, CameraRunnable doAfter){
        List<CameraTransition> out = new ArrayList<>(modes.size());
        // Each Integer is unboxed here, so a null entry in modes throws NullPointerException.
        for(int mode: modes) {
            out.add(CameraTransition.builder()
                    .event(event)
                    .to(getIdleStateKey(mode))
                    .guard(new IsModeGuardRunnable(mode))
                    .doBefore(doBefore)
                    .doAfter(doAfter)
                    .build());
        }
        // Empty modes gives an empty list, so the event has no idle transition.
        return out;
    }

    /**
     * Returns the state to transition to given the mode
     * @param mode mode to map to the idle state (0 = photo, 1 = video)
     * @return The destination idle state
     */
    private static StateKey getIdleStateKey(int mode) {
        switch (mode) {
            case 0:
                return PhotoStates.PHOTO_IDLE_KEY;
            case 1:
                return VideoStates.VIDEO_IDLE_KEY;
        }
        // Any mode other than 0 or 1 ends up here.
        throw new RuntimeException("Unsupported mode:"+mode);
    }

    /**
     * @return the keys for the app initialization states
     */
    public static Collection<StateKey> getAppInitStateKeys() {
        return STATE_KEYS_APP_INIT;
    }

    /**
     * @param change State change event to investigate
     * @return true if the state is exiting the app initialization states
     */
    public static boolean isExitingAppInit(ChangeEvent<StateKey,FsmContext> change) {
        // Leaving the app-init states counts only under the CAMERA_INIT use case. The same keys
        // also serve as the camera switch states.
        return change.isExiting(STATE_KEYS_APP_INIT)
                && CameraModeSwitch.isUseCase(change.getContext(),
                        Constants.UseCase.CAMERA_INIT);
    }

    /**
     * @return the keys for the camera open states
     */
    public static Collection<StateKey> getCameraOpenKeys() {
        return STATE_KEYS_CAMERA_OPEN;
    }

    /**
     * @param change State change event to investigate
     * @return true if the state is exiting the camera open states
     */
    public static boolean isExitingCameraOpen(ChangeEvent<StateKey,FsmContext> change) {
        return change.isExiting(STATE_KEYS_CAMERA_OPEN);
    }

    /**
     * @return the keys for the mode initialization states
     */
    public static Collection<StateKey> getModeInitKeys() {
        return STATE_KEYS_MODE_INIT;
    }

    /**
     * @param change ChangeEvent to investigate
     * @return true if entering the mode initialization states
     */
    public static boolean isEnteringModeInit(ChangeEvent<StateKey,FsmContext> change) {
        // Checks only the first mode-init key, even though the set also holds MODE_KEY.
        return change.isEntering(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY);
    }

    /**
     * @param change ChangeEvent to investigate
     * @return true if exiting the mode initialization states
     */
    public static boolean isExitingModeInit(ChangeEvent<StateKey,FsmContext> change) {
        // Checks only MODE_KEY, the last key of the mode-init set.
        return change.isExiting(CameraModeSwitch.MODE_KEY);
    }

    /**
     * @return the keys for the mode teardown states
     */
    public static Collection<StateKey> getModeTeardownKeys() {
        return STATE_KEYS_MODE_TEARDOWN;
    }

    /**
     * @param change ChangeEvent to investigate
     * @return true if entering the mode teardown states
     */
    public static boolean isEnteringModeTeardown(ChangeEvent<StateKey,FsmContext> change) {
        return change.isEntering(CameraModeSwitch.MODE_TEARDOWN_KEY);
    }

    /**
     * @param change ChangeEvent to investigate
     * @return true if exiting the mode teardown states
     */
    public static boolean isExitingModeTeardown(ChangeEvent<StateKey,FsmContext> change) {
        return change.isExiting(CameraModeSwitch.MODE_TEARDOWN_KEY);
    }

    /**
     * @return the keys for the camera switch states
     */
    public static Collection<StateKey> getCameraSwitchKeys() {
        // Returns the same list as getAppInitStateKeys; the use case is what tells camera switch
        // apart from app init.
        return STATE_KEYS_APP_INIT;
    }

    /**
     * @param change ChangeEvent to investigate
     * @return true if entering the camera switch states
     */
    public static boolean isEnteringCameraSwitch(ChangeEvent<StateKey,FsmContext> change) {
        // Same keys as app init, but true only under the CAMERA_SWITCH use case.
        return change.isEntering(STATE_KEYS_APP_INIT)
                && CameraModeSwitch.isUseCase(change.getContext(),
                Constants.UseCase.CAMERA_SWITCH);
    }

    /**
     * @param change ChangeEvent to investigate
     * @return true if exiting the camera switch states
     */
    public static boolean isExitingCameraSwitch(ChangeEvent<StateKey,FsmContext> change) {
        return change.isExiting(STATE_KEYS_APP_INIT)
                && CameraModeSwitch.isUseCase(change.getContext(),
                Constants.UseCase.CAMERA_SWITCH);
    }

    /**
     * @return the keys for all the idle states
     */
    public static Collection<StateKey> getIdleKeys() {
        return STATE_KEYS_IDLE;
    }

    /**
     * @param change ChangeEvent to investigate
     * @return true if entering any of the idle states
     */
    public static boolean isEnteringIdle(ChangeEvent<StateKey,FsmContext> change) {
        return change.isEntering(STATE_KEYS_IDLE);
    }

    /**
     * @param change ChangeEvent to investigate
     * @return true if exiting any of the idle states
     */
    public static boolean isExitingIdle(ChangeEvent<StateKey,FsmContext> change) {
        return change.isExiting(STATE_KEYS_IDLE);
    }

    /**
     * Returns the error and close keys.
     */
    public static Collection<StateKey> getAppClosingKeys() {
        return STATE_KEYS_APP_CLOSING;
    }

    public static boolean isEnteringAppClosing(ChangeEvent<StateKey,FsmContext> change) {
        return change.isEntering(STATE_KEYS_APP_CLOSING);
    }

    public static boolean isExitingAppClosing(ChangeEvent<StateKey,FsmContext> change) {
        return change.isExiting(STATE_KEYS_APP_CLOSING);
    }

    /**
     * Guard that passes only when the settings report mMode as the current mode. It ignores the
     * FSM context and the event data.
     */
    private static class IsModeGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        final int mMode;

        private IsModeGuardRunnable(int mode) {
            mMode = mode;
        }

        @Override
        public boolean canTransition(FsmContext fsmData, Object data) {
                return SettingsHelper.isCurrentMode(mMode);
        }
    }
}
