/*
 * Registers the FIRST_USE state. It can leave on an error (stored first), on CLOSE_APP, or on an
 * inactivity timeout that leads into the inactivity exit chain. When the state is left, its exit
 * code clears the first-use bundle unless the tutorial has been flagged to stay up.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;

public class FirstUseStates implements iCameraState {

    public static final StateKey FIRST_USE_KEY = new StateKey(StateKey.Key.FIRST_USE);

    @Override
    public void configure(CameraFsm.Builder builder) {
        CameraState stateConfig = CameraState.builder()
                .state(FIRST_USE_KEY)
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
                        .build())
                .exitCode(new StoreBackKeyRunnable(false))
                .build();
        builder.addState(stateConfig);
    }


    /**
     * With mStore true, the runnable writes BACK_KEY=true into the FIRST_USE bundle. With mStore
     * false, it clears that bundle unless keep_tutorial_up is true, which it treats as false when
     * absent.
     */
    private class StoreBackKeyRunnable extends CameraRunnable {
        private final boolean mStore;

        private StoreBackKeyRunnable(boolean store) {
            mStore = store;
        }

        @Override
        public void run(StateKey fromState, FsmContext ctx, Object util) {
            super.run(fromState, ctx, util);
            if(mStore) {
                ctx.getBundle(FsmContext.BundleType.FIRST_USE).putBoolean(
                        "BACK_KEY",
                        true);
            }
            else {
                // Keep the first-use bundle while the tutorial is flagged to stay up.
                if(!ctx.getBundle(FsmContext.BundleType.FIRST_USE).getBoolean(
                        "keep_tutorial_up", false)) {
                    ctx.clearBundle(FsmContext.BundleType.FIRST_USE);
                }
            }
        }
    }
}
