/*
 * Defines the camera state machine's mode-switch sub-machine. All of its states sit under one
 * parent MODE state, and the path runs in this order: change, teardown (waiting first if MCF
 * processing is in progress), close the capture session, close and reopen the camera only for a
 * camera switch, wait for surfaces, mode setup, create the capture session, build the streaming
 * requests, set the repeating request, and wait for loading. Short synchronous steps advance
 * themselves by sending AUTO_ADVANCE, while steps that wait on the device leave on completion
 * triggers. Guards pick each branch from FsmContext bundles: the MODE bundle holds MODE, USE_CASE,
 * LOADING_COMPLETE and camera_id, and the SESSION bundle holds flags such as CLOSE_ON_STOP,
 * CLOSE_AFTER_OPEN and OPEN_AFTER_CLOSE. CLOSE_APP or INIT arriving during an asynchronous step
 * usually only sets or clears one of these flags, and the close is acted on when that step
 * completes.
 */
package com.motorola.camera.fsm.camera.states;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CloseCameraRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CloseCaptureSessionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CreateCaptureSessionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.LinkCamerasRunnable;
import com.motorola.camera.fsm.camera.states.runnables.OpenCameraRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetSurfaceRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeSwitchCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreSwitchDirectionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitingForSurfacesRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.LandscapeVerticalRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.PortraitHorizontalRunnable;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Arrays;
import java.util.List;

/**
 * This state machine handles the process of tearing down the current mode and setting everything up for the new mode.
 *
 */
public class CameraModeSwitch implements iCameraState {
    private static final String TAG = CameraModeSwitch.class.getSimpleName();

    /**
     * Key of the shared parent state. Every substate built in configure names it as parent, and
     * its exit clears the MODE bundle.
     */
    public static final StateKey MODE_KEY = new StateKey(StateKey.Key.MODE);

    /**
     * Entry point of a switch. getSwitchEntryTransitions targets it after storing the new mode and
     * the MODE_SWITCH use case.
     */
    public static final StateKey MODE_CHANGE_KEY = new StateKey(StateKey.Key.MODE, StateKey.Key.CHANGE);

    /**
     * Teardown runs the outgoing mode's teardown. The WAIT variant is entered instead while the
     * SESSION flag MCF_PROCESSING is true, and it moves on only when MCF_PROCESSING_COMPLETE
     * arrives.
     */
    public static final StateKey MODE_TEARDOWN_KEY = new StateKey(StateKey.Key.MODE, StateKey.Key.TEARDOWN);
    public static final StateKey MODE_TEARDOWN_WAIT_KEY = new StateKey(StateKey.Key.MODE, StateKey.Key.TEARDOWN_WAIT);

    public static final StateKey MODE_CLOSE_CAPTURE_SESSION_KEY =
            new StateKey(StateKey.Key.MODE, StateKey.Key.CLOSE_CAPTURE_SESSION);
    /**
     * Closing and reopening the camera is reached only through the CAMERA_SWITCH branch of the
     * close-session state, or directly from the change state for CAMERA_INIT.
     */
    public static final StateKey MODE_CLOSE_CAMERA_KEY = new StateKey(StateKey.Key.MODE, StateKey.Key.CLOSE);
    public static final StateKey MODE_OPEN_CAMERA_KEY = new StateKey(StateKey.Key.MODE, StateKey.Key.OPEN);

    /**
     * Entered from the portrait or landscape drag entry transitions. It records drag events until
     * SWITCH_MODE, BACK_KEY or EXIT arrives.
     */
    public static final StateKey MODE_DRAG_KEY = new StateKey(StateKey.Key.MODE, StateKey.Key.DRAG);
    public static final StateKey MODE_WAIT_FOR_SURFACES_KEY =
            new StateKey(StateKey.Key.MODE, StateKey.Key.WAIT_FOR_SURFACES);
    public static final StateKey MODE_CREATE_CAPTURE_SESSION_KEY =
            new StateKey(StateKey.Key.MODE, StateKey.Key.CREATE_CAPTURE_SESSION);
    public static final StateKey MODE_SETUP_KEY = new StateKey(StateKey.Key.MODE, StateKey.Key.SETUP);
    public static final StateKey MODE_CREATE_STREAMING_REQ_KEY =
            new StateKey(StateKey.Key.MODE, StateKey.Key.CREATE_STREAMING_REQUEST);
    public static final StateKey MODE_SET_REPEATING_KEY =
            new StateKey(StateKey.Key.MODE, StateKey.Key.SET_REPEATING_REQUEST);
    /**
     * Last step of the path. It stays here until LOADING_COMPLETE is sent, and the idle
     * transitions then take the machine out of the mode states.
     */
    public static final StateKey MODE_WAIT_LOADING_KEY = new StateKey(StateKey.Key.MODE, StateKey.Key.WAIT);

    /**
     * Used only on CAMERA_INIT when the state-change listener had not registered by the time the
     * open completed.
     */
    public static final StateKey WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER =
            new StateKey(StateKey.Key.MODE, StateKey.Key.WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER);

    /**
     * Calls equals on the requested use case rather than on the stored value. A MODE bundle with
     * no USE_CASE entry therefore gives false instead of throwing.
     */
    public static boolean isUseCase(@NonNull FsmContext fsmContext, @NonNull Constants.UseCase useCase) {
        return useCase.equals(
                fsmContext.getBundle(FsmContext.BundleType.MODE).getSerializable("USE_CASE"));
    }

    /**
     * Guard that passes when the use case stored in the MODE bundle is any of the constants given
     * to the constructor. With no constants given, it never passes.
     */
    private static class IsUseCaseGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

        final Constants.UseCase[] mUseCase;

        private IsUseCaseGuardRunnable(Constants.UseCase... useCase) {
            mUseCase = useCase;
        }

        @Override
        public boolean canTransition(FsmContext ctx, Object data) {
            // A missing USE_CASE entry comes back as null, which matches none of the listed
            // constants, so the guard fails.
            Constants.UseCase useCase = getUseCase(ctx);
            return Arrays.asList(mUseCase).contains(useCase);
        }
    }

    /**
     * Returns null when USE_CASE is absent. The cast throws if some other Serializable type was
     * stored under that key.
     */
    public static Constants.UseCase getUseCase(@NonNull FsmContext fsmContext) {
        return (Constants.UseCase) fsmContext.getBundle(FsmContext.BundleType.MODE)
                .getSerializable("USE_CASE");
    }

    /**
     * Registers the parent state and then each substate in path order. Several substates declare
     * more than one transition for the same event, and they are told apart only by their guards.
     * Example: the change state has three AUTO_ADVANCE transitions; with USE_CASE CAMERA_INIT only
     * the first guard passes and the machine opens the camera, and with MODE_SWITCH the
     * MCF_PROCESSING flag decides between teardown and teardown-wait.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        // ERROR and CLOSE_APP are declared here once for every substate. SET_SURFACE and
        // LOADING_COMPLETE are handled in place without a change event. Recording LOADING_COMPLETE
        // as a MODE-bundle flag lets LoadingRunnable see a load that finished before the
        // wait-loading state was reached.
        final CameraState mode =
                CameraState.builder()
                        .state(MODE_KEY)
                        .exitCode(new ClearBundleRunnable(FsmContext.BundleType.MODE, true))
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
                                .event(Trigger.Event.SET_SURFACE)
                                .fireChangeEvent(false)
                                .doBefore(new SetSurfaceRunnable())
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.LOADING_COMPLETE)
                                .fireChangeEvent(false)
                                .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.MODE,
                                        "LOADING_COMPLETE",
                                        true))
                                .build())
                        .build();

        builder.addState(mode);

        // Drag state. alwaysCode stores the triggering event in the MODE bundle, and each further
        // horizontal or vertical drag is stored again without leaving the state. BACK_KEY returns
        // through HistoryState, which can use the HISTORY_STATE string written by the drag entry
        // transitions. SWITCH_MODE starts the switch proper.
        builder.addState(CameraState.builder()
                .state(MODE_DRAG_KEY)
                .parent(mode)
                .alwaysCode(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.DRAG_HORIZONTAL)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.DRAG_VERTICAL)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                        .build())
                .transition(getSwitchEntryTransitions())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.EXIT)
                        .to(Main.EXIT_KEY)
                        .build())
                .build());

        // ModeChangeRunnable always sends AUTO_ADVANCE, so the three guarded AUTO_ADVANCE
        // transitions choose the route. CAMERA_INIT has nothing to tear down and goes straight to
        // opening. The five switch-type use cases go to teardown, or to teardown-wait while MCF
        // processing is still running.
        builder.addState(CameraState.builder()
                .state(MODE_CHANGE_KEY)
                .parent(mode)
                .alwaysCode(new ModeChangeRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(MODE_OPEN_CAMERA_KEY)
                        .guard(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_INIT))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.STATE_LISTENER,
                                "STATE_LISTENER_REGISTERED",
                                true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(MODE_TEARDOWN_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                                "MCF_PROCESSING",
                                                false,
                                                false))
                                .add(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_SWITCH,
                                        Constants.UseCase.MODE_SWITCH,
                                        Constants.UseCase.SETTINGS_CHANGE,
                                        Constants.UseCase.TOP_BAR_CHANGE,
                                        Constants.UseCase.VIDEO_RESTART))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(MODE_TEARDOWN_WAIT_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                                "MCF_PROCESSING",
                                                true,
                                                false))
                                .add(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_SWITCH,
                                        Constants.UseCase.MODE_SWITCH,
                                        Constants.UseCase.SETTINGS_CHANGE,
                                        Constants.UseCase.TOP_BAR_CHANGE,
                                        Constants.UseCase.VIDEO_RESTART))
                                .build())
                        .build())
                .build());

        // Holds teardown back until MCF processing reports completion. No other transition is
        // declared here, so only the parent's ERROR and CLOSE_APP handling applies while waiting.
        builder.addState(CameraState.builder()
                .state(MODE_TEARDOWN_WAIT_KEY)
                .parent(mode)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MCF_PROCESSING_COMPLETE)
                        .to(MODE_TEARDOWN_KEY)
                        .build())
                .build());

        // ModeTeardownRunnable runs the outgoing mode's teardown synchronously and then advances
        // to close the capture session.
        builder.addState(CameraState.builder()
                .state(MODE_TEARDOWN_KEY)
                .parent(mode)
                .alwaysCode(new ModeTeardownRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(MODE_CLOSE_CAPTURE_SESSION_KEY)
                        .build())
                .build());

        // When the session close completes, the next step depends on the flags and the use case. A
        // pending CLOSE_ON_STOP closes the app, and that transition is declared first because a
        // use-case guard can pass at the same time. Settings, top bar, video restart and mode
        // switches keep the camera open and go on to surfaces, while a camera switch closes the
        // camera. CLOSE_APP during the close only sets CLOSE_ON_STOP, so the session close is
        // allowed to finish. Leaving this state commits the pending MODE through SetModeRunnable.
        builder.addState(CameraState.builder()
                .state(MODE_CLOSE_CAPTURE_SESSION_KEY)
                .parent(mode)
                .alwaysCode(new CloseCaptureSessionRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_SESSION_COMPLETE)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "CLOSE_ON_STOP",
                                true,
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_SESSION_COMPLETE)
                        .to(MODE_WAIT_FOR_SURFACES_KEY)
                        .guard(new IsUseCaseGuardRunnable(Constants.UseCase.SETTINGS_CHANGE,
                                Constants.UseCase.TOP_BAR_CHANGE,
                                Constants.UseCase.VIDEO_RESTART))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_SESSION_COMPLETE)
                        .to(MODE_WAIT_FOR_SURFACES_KEY)
                        .guard(new IsUseCaseGuardRunnable(Constants.UseCase.MODE_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_SESSION_COMPLETE)
                        .to(MODE_CLOSE_CAMERA_KEY)
                        .guard(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "CLOSE_ON_STOP",
                                true))
                        .build())
                .exitCode(new SetModeRunnable())
                .build());

        // Reopens after the close completes. The close-session exit already removed MODE, so this
        // exit's SetModeRunnable falls back to SettingsHelper.getCurrentMode().
        builder.addState(CameraState.builder()
                .state(MODE_CLOSE_CAMERA_KEY)
                .parent(mode)
                .alwaysCode(new ModeCloseCameraRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_CAMERA_COMPLETE)
                        .to(MODE_OPEN_CAMERA_KEY)
                        .build())
                .exitCode(new SetModeRunnable())
                .build());

        // OPEN_COMPLETE has three outcomes. On CAMERA_INIT with no listener registered yet, it
        // waits for the listener. With no pending close, it clears the STATE_LISTENER bundle and
        // goes to surfaces. With CLOSE_AFTER_OPEN set, it closes and resets the flag. Example:
        // CLOSE_APP arrives mid-open, so the flag becomes true, and OPEN_COMPLETE then goes to
        // Main.CLOSE_KEY and sets the flag back to false, so a later open does not close at once.
        // INIT also clears the flag, cancelling a pending close.
        builder.addState(CameraState.builder()
                .state(MODE_OPEN_CAMERA_KEY)
                .parent(mode)
                .alwaysCode(new ModeOpenCameraRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.OPEN_COMPLETE)
                        .to(WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                        "CLOSE_AFTER_OPEN",
                                        false,
                                        false))
                                .add(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_INIT))
                                .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.STATE_LISTENER,
                                        "STATE_LISTENER_REGISTERED",
                                        false,
                                        false))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.OPEN_COMPLETE)
                        .to(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                false,
                                false))
                        .doBefore(new ClearBundleRunnable(FsmContext.BundleType.STATE_LISTENER))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.OPEN_COMPLETE)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                true,
                                false))
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.STATE_LISTENER,
                                "STATE_LISTENER_REGISTERED",
                                true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                true))
                        .build())
                .build());

        // The entry code creates the new mode's session surfaces once, and
        // WaitingForSurfacesRunnable checks progress on each visit. OPEN_AFTER_CLOSE is set by
        // INIT and cleared by CLOSE_APP. While the flag is false, SET_SURFACE re-enters this state
        // and SURFACES_COMPLETE proceeds to setup. While it is true, SURFACES_COMPLETE closes.
        // Example: INIT followed by CLOSE_APP leaves the flag false again, and the state stays put
        // instead of closing. CLOSE_APP with the flag already false goes straight to
        // Main.CLOSE_KEY.
        builder.addState(CameraState.builder()
                .state(MODE_WAIT_FOR_SURFACES_KEY)
                .parent(mode)
                .entryCode(new ModeCreateSurfacesRunnable())
                .alwaysCode(new WaitingForSurfacesRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.PERMISSION_REQUIRED)
                        .to(VideoStates.VIDEO_REQ_PERMISSIONS)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_SURFACE)
                        .to(MODE_WAIT_FOR_SURFACES_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                false,
                                false))
                        .doBefore(new SetSurfaceRunnable())
                        .doAfter(new WaitingForSurfacesRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SURFACES_COMPLETE)
                        .to(CameraModeSwitch.MODE_SETUP_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                false,
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SURFACES_COMPLETE)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                true,
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                true))
                        .doAfter(new WaitingForSurfacesRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                true,
                                false))
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                false,
                                false))
                        .build())
                .build());

        // Waits for the state-change listener after an initial open. Leaving the state clears the
        // STATE_LISTENER bundle, so the registration flag does not carry into a later open. The
        // INIT and CLOSE_APP handling mirrors the surfaces state, using the same OPEN_AFTER_CLOSE
        // flag.
        builder.addState(CameraState.builder()
                .state(WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER)
                .parent(mode)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.STATE_LISTENER))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                false,
                                false))
                        .to(MODE_WAIT_FOR_SURFACES_KEY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.STATE_LISTENER,
                                "STATE_LISTENER_REGISTERED",
                                true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                true))
                        .doAfter(new WaitingForSurfacesRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                true,
                                false))
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                false,
                                false))
                        .build())
                .build());

        // ModeSetupRunnable applies the mode's settings and setup, then advances to create the
        // capture session.
        builder.addState(CameraState.builder()
                .state(MODE_SETUP_KEY)
                .parent(mode)
                .alwaysCode(new ModeSetupRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(MODE_CREATE_CAPTURE_SESSION_KEY)
                        .build())
                .build());

        // Session creation is asynchronous, so CLOSE_APP only sets CLOSE_AFTER_OPEN. Both
        // completion transitions reset that flag, so a later session does not inherit it. An ERROR
        // while a close is pending is routed to Main.CLOSE_KEY by this state's own transition. The
        // parent state declares ERROR toward ErrorState.
        builder.addState(CameraState.builder()
                .state(MODE_CREATE_CAPTURE_SESSION_KEY)
                .parent(mode)
                .alwaysCode(new CreateCaptureSessionRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CREATE_CAMERA_SESSION_COMPLETE)
                        .to(MODE_CREATE_STREAMING_REQ_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                false,
                                false))
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CREATE_CAMERA_SESSION_COMPLETE)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                true,
                                false))
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "CLOSE_AFTER_OPEN",
                                true,
                                false))
                        .build())
                .build());

        // ModeCreateCaptureRequests builds the requests, and its listener sends
        // CREATE_REQUEST_COMPLETE once the camera service reports completion.
        builder.addState(CameraState.builder()
                .state(MODE_CREATE_STREAMING_REQ_KEY)
                .parent(mode)
                .alwaysCode(new ModeCreateCaptureRequests())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                        .to(MODE_SET_REPEATING_KEY)
                        .build())
                .build());

        // The repeating request is issued only after the cameras are linked, and the state then
        // waits for SET_REPEATING_COMPLETE.
        builder.addState(CameraState.builder()
                .state(MODE_SET_REPEATING_KEY)
                .parent(mode)
                .alwaysCode(new ModeSetRepeatingRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(MODE_WAIT_LOADING_KEY)
                        .build())
                .build());

        builder.addState(CameraState.builder()
                .state(MODE_WAIT_LOADING_KEY)
                .parent(mode)
                .alwaysCode(new LoadingRunnable())
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.LOADING_COMPLETE, SettingsManager.MODE_VALUES))
                .build());
    }

    /**
     * On CAMERA_INIT it sends LOADING_COMPLETE itself only if the parent state already recorded a
     * finished load. Otherwise the real LOADING_COMPLETE event arrives later and takes one of this
     * state's idle transitions. Any other use case completes loading at once. Bundle.getBoolean
     * returns false for a missing key, so an unrecorded load counts as not finished.
     */
    private static class LoadingRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {
            super.run(key, ctx, data);
            if (isUseCase(ctx, Constants.UseCase.CAMERA_INIT)) {
                if (ctx.getBundle(FsmContext.BundleType.MODE).getBoolean("LOADING_COMPLETE")) {
                    ctx.sendTrigger(new Trigger(Trigger.Event.LOADING_COMPLETE));
                }
            } else {
                ctx.sendTrigger(new Trigger(Trigger.Event.LOADING_COMPLETE));
            }
        }
    }

    /**
     * Looks up the mode setup by SettingsHelper.getCurrentMode() rather than taking
     * ctx.getModeSetup(). The resulting session surfaces size the preview through
     * SettingsManager.setupPreviewSize.
     */
    private static class ModeCreateSurfacesRunnable extends CameraRunnable {

        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {
            super.run(key, ctx, data);
            SettingsManager.setupPreviewSize(
                    ctx.getModeSetup(SettingsHelper.getCurrentMode()).createSessionSurfaces(ctx));
        }
    }

    /**
     * Applies the mode's global settings before the mode setup's own setup, then advances.
     */
    private static class ModeSetupRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {
            super.run(key, ctx, data);
            int mode = SettingsHelper.getCurrentMode();

            SettingsManager.setupForMode(mode);
            ctx.getModeSetup(mode).setup(ctx);
            ctx.sendTrigger(new Trigger(Trigger.Event.AUTO_ADVANCE));
        }
    }

    /**
     * Uses ctx.getModeSetup() with no mode argument. This state runs before the close-session exit
     * commits the new MODE, so the teardown is called on the mode setup the context currently
     * returns.
     */
    private static class ModeTeardownRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {
            super.run(key, ctx, data);
            ctx.getModeSetup().teardown(ctx);
            ctx.sendTrigger(new Trigger(Trigger.Event.AUTO_ADVANCE));
        }
    }

    /**
     * Only logs when debugging. A MODE entry in the bundle marks a switch to that mode, and its
     * absence marks initialization with the current mode. AUTO_ADVANCE is sent in every case,
     * leaving the routing to the guards.
     */
    private static class ModeChangeRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {
            super.run(key, ctx, data);
            if (Util.DEBUG) {
                Bundle b = ctx.getBundle(FsmContext.BundleType.MODE);

                if (b.containsKey("MODE")) {
                    Log.d(TAG, "Switch mode to " + b.getInt("MODE") + ", useCase:" +
                            b.getSerializable("USE_CASE"));
                } else {
                    Log.d(TAG, "Initializing with mode " + SettingsHelper.getCurrentMode() + ", useCase:" +
                            b.getSerializable("USE_CASE"));
                }
            }
            ctx.sendTrigger(new Trigger(Trigger.Event.AUTO_ADVANCE));
        }
    }

    /**
     * Entry transition for SWITCH_MODE, shared with the drag state and with other states. The
     * stores run before entering the change state, so its guards already see USE_CASE MODE_SWITCH.
     * The switch case is fixed to NONE_SWITCH.
     */
    public static CameraTransition getSwitchEntryTransitions() {
        return CameraTransition.builder()
                .event(Trigger.Event.SWITCH_MODE)
                .to(MODE_CHANGE_KEY)
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreModeRunnable())
                        .add(new StoreSwitchDirectionRunnable())
                        .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NONE_SWITCH))
                        .add(new StoreModeUseCaseRunnable(Constants.UseCase.MODE_SWITCH))
                        .build())
                .build();
    }

    /**
     * Horizontal drag into the drag state, allowed only when PortraitHorizontalRunnable passes.
     * lastKey is saved as a string in the HISTORY bundle so that BACK_KEY from the drag state has
     * somewhere to return to. The caller's switchCase is stored alongside the drag event.
     */
    public static CameraTransition getPortraitEntryTransitions(StateKey lastKey, Constants.SwitchCase switchCase) {
        return CameraTransition.builder()
                .event(Trigger.Event.DRAG_HORIZONTAL)
                .to(MODE_DRAG_KEY)
                .guard(new PortraitHorizontalRunnable())
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                "HISTORY_STATE",
                                lastKey.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                        .add(new StoreModeSwitchCaseRunnable(switchCase))
                        .build())
                .build();
    }

    /**
     * Landscape counterpart of getPortraitEntryTransitions. It uses a vertical drag with
     * LandscapeVerticalRunnable as the guard, and stores the same history entry, drag event and
     * switch case.
     */
    public static CameraTransition getLandscapeEntryTransitions(StateKey lastKey, Constants.SwitchCase switchCase) {
        return CameraTransition.builder()
                .event(Trigger.Event.DRAG_VERTICAL)
                .to(MODE_DRAG_KEY)
                .guard(new LandscapeVerticalRunnable())
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                "HISTORY_STATE",
                                lastKey.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                        .add(new StoreModeSwitchCaseRunnable(switchCase))
                        .build())
                .build();
    }

    /**
     * Commits the pending MODE to SettingsManager and then removes it from the bundle, so that a
     * second run cannot reapply a stale value. Example: the bundle holds MODE 2, so the setting
     * becomes 2 and the key is dropped; the next run finds no key and writes back
     * SettingsHelper.getCurrentMode(). It reads the bundle through getFsmContext() and not through
     * the ctx parameter.
     */
    private class SetModeRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {
            super.run(key, ctx, data);
            Bundle mode = getFsmContext().getBundle(FsmContext.BundleType.MODE);
            int m = mode.getInt("MODE", SettingsHelper.getCurrentMode());
            SettingsManager.set(SettingsManager.MODE, m);
            mode.remove("MODE");
        }
    }

    /**
     * Sets CAMERA_FACING before the base open runs, and only for CAMERA_SWITCH. Other use cases
     * open with the facing already stored.
     */
    private class ModeOpenCameraRunnable extends OpenCameraRunnable {
        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {
            if (isUseCase(ctx, Constants.UseCase.CAMERA_SWITCH)) {
                Bundle mode = ctx.getBundle(FsmContext.BundleType.MODE);
                String camId;
                // An explicit camera_id in the MODE bundle is consumed once and mapped to a
                // facing: back gives 1, front gives 0 and external gives 2. An id that matches
                // none of them leaves the facing unchanged.
                if (mode != null && (camId = mode.getString("camera_id")) != null) {
                    mode.remove("camera_id");
                    String currentFacing = SettingsManager.getBackCamera();
                    if (camId.equals(currentFacing))
                        SettingsManager.set(SettingsManager.CAMERA_FACING, 1);
                    else if (camId.equals((currentFacing = SettingsManager.getFrontCamera())))
                        SettingsManager.set(SettingsManager.CAMERA_FACING, 0);
                    else if (camId.equals((currentFacing = SettingsManager.getExternalCamera())))
                        SettingsManager.set(SettingsManager.CAMERA_FACING, 2);
                    // The base open runs exactly once on each branch. This early return keeps the
                    // explicit-id branch from reaching the call below.
                    super.run(key, ctx, data);
                    return;
                } else {
                    // Toggle between facing 1 and 0
                    int currentFacing = (int) SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();
                    // With no camera_id, facing 1 becomes 0 and any other value becomes 1.
                    // Example: facing 2 (external) toggles to 1, and facing 0 toggles to 1.
                    SettingsManager.set(SettingsManager.CAMERA_FACING, currentFacing != 2
                            && currentFacing == 1 ? 0
                            : 1);
                }
            }
            super.run(key, ctx, data);
        }

        /**
         * After the base settings setup for camId, it keeps the MODE setting only if this camera
         * allows it. Otherwise the fallback below picks the replacement.
         */
        @Override
        protected void postCameraSettingsSetup(String camId) {
            super.postCameraSettingsSetup(camId);
            Setting mode = SettingsManager.get(SettingsManager.MODE);
            int newModeValue = (int) mode.getValue();
            List<Object> supportedModes = mode.getAllowedSupportedValues(camId);
            if (!supportedModes.contains(newModeValue)) {
                // Prefer mode 1, then mode 0, otherwise the first supported one.
                // If nothing is supported, keep the requested mode.
                if (supportedModes.contains(1)) {
                    newModeValue = 1;
                } else if (supportedModes.contains(0)) {
                    newModeValue = 0;
                } else if (supportedModes.size() > 0) {
                    newModeValue = (int) supportedModes.get(0);
                } else if (Util.DEBUG) {
                    Log.e(TAG, "Launching with an unsupported mode: " + newModeValue);
                }
                // Runs only when the requested mode was not allowed. Even when no mode is
                // supported, it writes the unchanged value and still records camId as the current
                // camera.
                SettingsManager.set(SettingsManager.MODE, newModeValue);
                SettingsManager.setCurrentCamera(camId);
            }
        }
    }

    /**
     * Builds the mode's capture requests and hands them to CameraService for the current camera
     * id. The field keeps the listener created by the most recent run.
     */
    private class ModeCreateCaptureRequests extends CameraRunnable {

        private CreateCaptureRequestsListenerExt mMasterListener;

        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {
            super.run(key, ctx, data);
            mMasterListener = new CreateCaptureRequestsListenerExt(true, ctx);
            // The true argument matches the master flag given to the listener. The listed requests
            // come from the mode setup that ctx.getModeSetup() returns.
            List requests =
                    ctx.getModeSetup().createCaptureRequests(ctx, true);
            if (Util.DEBUG) {
                Log.d(TAG, "requests: " + Arrays.toString(requests.toArray()));
            }
            CameraService.createCaptureRequests(SettingsManager.getCurrentCameraId(),
                    requests,
                    mMasterListener);
            // Streaming uses all preview requests
            ctx.getModeSetup().setStreamingRequests(RequestBuilders.ALL_PREVIEW_REQUESTS);
        }
    }

    /**
     * Links the cameras first. The base set-repeating request runs only from the link callback,
     * and only by way of the handler.
     */
    private class ModeSetRepeatingRequestRunnable extends SetRepeatingRequestRunnable {

        /**
         * Handler() binds to the Looper of the thread that constructs this runnable, and on
         * Android it throws if that thread has no Looper.
         */
        Handler mHandler = new Handler();
        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {
            new LinkCamerasRunnable(true, ()->{
                runSuper(key, ctx, data);
            }).run(key, ctx, data);
        }

        private void runSuper(StateKey key, FsmContext ctx, Object data) {
            // A zero delay still defers the work to a later turn of the handler's message loop,
            // outside the LinkCamerasRunnable callback.
            mHandler.postDelayed(()->{
                CameraStatusStateMachine cameraStatusStateMachine = (CameraStatusStateMachine) ctx.getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
                // If every camera session has closed in the meantime, the base request is skipped
                // and the camera switch KPI record is not ended.
                if (!cameraStatusStateMachine.allCameraSessionsClosed()) {
                    super.run(key, ctx, data);

                    // KPI timing for the camera toggle ends here.
                    if (Util.KPI) {
                        // Ends the toggle timing that ModeCloseCameraRunnable started, and only
                        // when the use case is CAMERA_SWITCH.
                        if (isUseCase(ctx, Constants.UseCase.CAMERA_SWITCH)) {
                            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.TOGGLE_CAMERA_O);
                        }
                    }
                }
            }, 0);
        }
    }

    /**
     * Only the master instance finishes request creation on success: it sets up the streaming
     * requests and then sends CREATE_REQUEST_COMPLETE. Any instance reports an error as ERROR.
     */
    private class CreateCaptureRequestsListenerExt implements CameraListener {

        private final boolean mIsMaster;
        private final FsmContext mFsmContext;

        private CreateCaptureRequestsListenerExt(boolean isMaster, FsmContext ctx) {
            mIsMaster = isMaster;
            mFsmContext = ctx;
        }

        @Override
        public void onComplete(Void result) {
            if (mIsMaster) {
                // Streaming setup runs before the completion trigger, so the set-repeating state
                // starts with the streaming requests prepared.
                mFsmContext.getModeSetup().setupStreamingRequests(mFsmContext);
                mFsmContext.sendTrigger(new Trigger(Trigger.Event.CREATE_REQUEST_COMPLETE));
            }
        }

        @Override
        public void onError(Exception e) {
            mFsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR));
        }
    }

    /**
     * On CAMERA_SWITCH it starts the toggle timing and records the switch type before the base
     * close runs. Other use cases go straight to the base close.
     */
    private class ModeCloseCameraRunnable extends CloseCameraRunnable {

        @Override
        public void run(StateKey key, FsmContext ctx, Object data) {

            if (isUseCase(ctx, Constants.UseCase.CAMERA_SWITCH)) {

                // KPI timing for the camera toggle starts here.
                if (Util.KPI) {
                    ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TOGGLE_CAMERA_O);
                }

                // The trigger data must be a Trigger.SwitchType when present, since any other type
                // fails the cast. Its ordinal is stored as SWITCH_TYPE in the MODE bundle.
                if (data != null) {
                    Trigger.SwitchType type = (Trigger.SwitchType) data;
                    ctx.getBundle(FsmContext.BundleType.MODE).putInt("SWITCH_TYPE", type.ordinal());
                }
            }
            super.run(key, ctx, data);
        }
    }
}
