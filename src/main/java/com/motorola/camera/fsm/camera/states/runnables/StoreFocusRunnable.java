/*
 * Copies all entries of the event bundle into the context bundle chosen at construction,
 * overwriting keys with the same name.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreFocusRunnable extends CameraRunnable {

    private final FsmContext.BundleType mBundleType;

    public StoreFocusRunnable(FsmContext.BundleType bundle) {
        super();
        mBundleType = bundle;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsm, Object data) {
        super.run(stateKey, fsm, data);
        Bundle bundle = (Bundle) data;
        // A null event returns early and leaves the stored values as they were.
        if (bundle == null) {
            return;
        }
        fsm.getBundle(mBundleType).putAll(bundle);
    }
}
