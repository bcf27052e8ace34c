/*
 * Copies two values from the event bundle into the context's MODE bundle, replacing any earlier
 * ones.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * This runnable stores MODE and SWITCH_MODE_TYPE in FSMContext's Bundle
 */
public class StoreModeRunnable extends CameraRunnable {

    @Override
    public void run(StateKey stateKey, FsmContext fsm, Object data) {
        super.run(stateKey, fsm, data);
        Bundle eventBundle = (Bundle) data;

        Bundle modeBundle = fsm.getBundle(FsmContext.BundleType.MODE);
        // The event must be a non-null Bundle. A missing MODE key stores 0, and a missing
        // SWITCH_MODE_TYPE stores null.
        modeBundle.putInt("MODE", eventBundle.getInt("MODE"));
        modeBundle.putSerializable("SWITCH_MODE_TYPE",
                eventBundle.getSerializable("SWITCH_MODE_TYPE"));
    }
}
