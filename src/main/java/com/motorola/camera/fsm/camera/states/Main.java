/*
 * Registers the top-level lifecycle states RESET, CLOSE_APP, EXIT, EXIT_WAIT and INACTIVITY. RESET
 * uses permission guards to send INIT either to the permissions state or to the characteristics
 * state. CLOSE_APP uses the OPEN_AFTER_CLOSE session flag to decide whether a finished close
 * returns to RESET or restarts start-up. An INIT that arrives while closing sets this flag.
 * INACTIVITY and EXIT advance automatically, forming the chain INACTIVITY → EXIT → CLOSE_APP.
 * EXIT_WAIT holds until MCF_PROCESSING_COMPLETE.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.PermissionsManager;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.AddOrRemoveAvailabilityCallbackRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CloseAppExitRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CloseAppRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;

public class Main implements iCameraState {

    public static final StateKey RESET_KEY = new StateKey(StateKey.Key.RESET);

    public static final StateKey CLOSE_KEY = new StateKey(StateKey.Key.CLOSE_APP);

    public static final StateKey EXIT_WAIT_KEY = new StateKey(StateKey.Key.EXIT_WAIT);

    public static final StateKey EXIT_KEY = new StateKey(StateKey.Key.EXIT);

    public static final StateKey INACTIVITY_KEY = new StateKey(StateKey.Key.INACTIVITY);

    @Override
    public void configure(CameraFsm.Builder builder) {
        // The two INIT transitions have opposite guards, REQUIRED (permissions missing) and
        // GRANTED (none missing), so for a given permission state only one of them passes.
        CameraState stateConfig = CameraState.builder()
                .state(RESET_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .to(CameraInit.INIT_PERMISSIONS_KEY)
                        .guard(new CheckPermissionsRunnable(PermissionType.REQUIRED))
                        .doBefore(new StorePermissionBundle())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .to(CameraInit.INIT_GET_CHARACTERISTICS_KEY)
                        .guard(new CheckPermissionsRunnable(PermissionType.GRANTED))
                        .build())
                .build();
        builder.addState(stateConfig);

        // Entry code starts the close, the always code unregisters the availability callback, and
        // exit code runs when the state is left.
        stateConfig = CameraState.builder()
                .state(CLOSE_KEY)
                .entryCode(new CloseAppRunnable())
                .alwaysCode(new AddOrRemoveAvailabilityCallbackRunnable(false))
                .exitCode(new CloseAppExitRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP_COMPLETE)
                        .to(RESET_KEY)
                        .guard(new BooleanBundleGuardRunnbale(
                                FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                false,
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP_COMPLETE)
                        .to(CameraInit.INIT_GET_CHARACTERISTICS_KEY)
                        .guard(new ReInitRunnable())
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE",
                                true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.STATE_LISTENER,
                                "STATE_LISTENER_REGISTERED",
                                true))
                        .build())
                .build();
        builder.addState(stateConfig);

        // EXIT moves on to CLOSE_APP at once. INACTIVITY and EXIT_WAIT both route through it.
        stateConfig = CameraState.builder()
                .state(EXIT_KEY)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(CLOSE_KEY)
                        .build())
                .build();
        builder.addState(stateConfig);

        stateConfig = CameraState.builder()
                .state(EXIT_WAIT_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MCF_PROCESSING_COMPLETE)
                        .to(EXIT_KEY)
                        .build())
                .build();
        builder.addState(stateConfig);

        // Entered from an inactivity timeout, for example from FIRST_USE. It moves straight on to
        // EXIT and from there to CLOSE_APP.
        stateConfig = CameraState.builder()
                .state(INACTIVITY_KEY)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(EXIT_KEY)
                        .build())
                .build();
        builder.addState(stateConfig);

    }


    /**
     * One guard class serves both INIT branches. The mode picks whether missing or present
     * critical permissions let the transition pass.
     */
    private static class CheckPermissionsRunnable implements GuardedTransitionRunnable<FsmContext> {

        private final PermissionType mPermissionType;

        CheckPermissionsRunnable(PermissionType permissionType) {

            mPermissionType = permissionType;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object data) {
            boolean hasPermissions = !PermissionsManager.getInstance().isMissingCriticalPermissions();
            // Example: with critical permissions missing, hasPermissions is false, so REQUIRED
            // returns true and GRANTED returns false.
            return (mPermissionType == PermissionType.REQUIRED && !hasPermissions)
                    || (mPermissionType == PermissionType.GRANTED && hasPermissions);
        }
    }

    public enum PermissionType {
        REQUIRED,
        GRANTED
    }

    private static class StorePermissionBundle extends CameraRunnable {

        @Override
        public void run(StateKey fromState, FsmContext ctx, Object util) {
            super.run(fromState, ctx, util);

            ctx.getBundle(FsmContext.BundleType.PERMISSIONS).putInt("perm_request_code", 1);
        }
    }

    /**
     * Adds the OPEN_AFTER_CLOSE check, treated as false when absent, on top of the GRANTED
     * permission check.
     */
    private static class ReInitRunnable extends CheckPermissionsRunnable {

        ReInitRunnable() {
            super(PermissionType.GRANTED);
        }

        @Override
        public boolean canTransition(FsmContext ctx, Object util) {
            return super.canTransition(ctx, util) &&
                    ctx.getBundle(FsmContext.BundleType.SESSION).getBoolean("OPEN_AFTER_CLOSE", false);
        }
    }
}
