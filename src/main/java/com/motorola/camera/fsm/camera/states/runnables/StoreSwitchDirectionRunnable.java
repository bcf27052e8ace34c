/*
 * Writes the mode-switch direction under "MODE_DIRECTION" in the context's MODE bundle.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

/**
 * This runnable stores a direction for mode switching in FSMContext.
 */
public class StoreSwitchDirectionRunnable extends CameraRunnable {

    private final Trigger.DragDirection mDirection;

    /**
     * The no-argument form uses UNKNOWN, which makes run copy the direction from the event instead
     * of storing a fixed one.
     */
    public StoreSwitchDirectionRunnable() {
        mDirection = Trigger.DragDirection.UNKNOWN;
    }

    public StoreSwitchDirectionRunnable(Trigger.DragDirection dir) {
        mDirection = dir;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsm, Object data) {
        super.run(stateKey, fsm, data);
        Bundle eventBundle = (Bundle) data;
        Bundle modeBundle = fsm.getBundle(FsmContext.BundleType.MODE);
        // With UNKNOWN the event must be a non-null Bundle, and a missing key stores null. UNKNOWN
        // itself can never be stored directly from the constructor, because it always selects the
        // event path.
        if (mDirection == Trigger.DragDirection.UNKNOWN) {
            modeBundle.putSerializable("MODE_DIRECTION",
                    eventBundle.getSerializable("MODE_DIRECTION"));
        } else {
            modeBundle.putSerializable("MODE_DIRECTION", mDirection);
        }
    }
}
