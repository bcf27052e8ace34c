/*
 * Registers the camera start-up states under a shared INIT parent. The parent holds the ERROR and
 * CLOSE_APP transitions for both children. One child fetches camera characteristics and then hands
 * off to the mode-change state. The other waits on permissions and clears the permissions bundle
 * when it is left. Main's RESET state chooses which child is entered, based on whether critical
 * permissions are missing.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.AddOrRemoveAvailabilityCallbackRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.GetCharacteristicsRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetSurfaceRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;

public class CameraInit implements iCameraState {

    /**
     * The parent key. Both child keys below start with Key.INIT, and their states are built with
     * the INIT state as parent.
     */
    public static final StateKey INIT_KEY = new StateKey(StateKey.Key.INIT);

    public static final StateKey INIT_PERMISSIONS_KEY = new StateKey(StateKey.Key.INIT, StateKey.Key.PERMISSIONS);

    public static final StateKey INIT_GET_CHARACTERISTICS_KEY = new StateKey(StateKey.Key.INIT, StateKey.Key.GET_CHARACTERISTICS);

    @Override
    public void configure(CameraFsm.Builder builder) {

        // The parent state holds only the transitions shared by its children: an error is stored
        // before moving to ERROR, and CLOSE_APP moves to the close state.
        CameraState initState = CameraState.builder()
                .state(INIT_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .build();
        builder.addState(initState);
        // The always code runs two steps in list order: it fetches the characteristics, then
        // registers the availability callback (true). Main's CLOSE state unregisters the callback
        // with false.
        CameraState stateConfig = CameraState.builder()
                .state(INIT_GET_CHARACTERISTICS_KEY)
                .parent(initState)
                .alwaysCode(new CameraListRunnable.Builder()
                        .add(new GetCharacteristicsRunnable())
                        .add(new AddOrRemoveAvailabilityCallbackRunnable(true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.STATE_LISTENER,
                                "STATE_LISTENER_REGISTERED",
                                true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.GET_CHARACTERISTICS_COMPLETE)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(
                                Constants.UseCase.CAMERA_INIT))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_SURFACE)
                        .fireChangeEvent(false)
                        .doBefore(new SetSurfaceRunnable())
                        .build())
                .build();
        builder.addState(stateConfig);

        // Main's StorePermissionBundle fills the PERMISSIONS bundle (perm_request_code 1) on the
        // way into this state. The exit code empties it again, so a stale request code is not
        // kept.
        stateConfig = CameraState.builder()
                .state(INIT_PERMISSIONS_KEY)
                .parent(initState)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.PERMISSIONS))
                .build();
        builder.addState(stateConfig);

    }
}
