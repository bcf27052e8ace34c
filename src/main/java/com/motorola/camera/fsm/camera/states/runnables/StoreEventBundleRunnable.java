/*
 * Merges every entry of the event bundle into the context bundle of the type given at
 * construction. Keys with the same name are overwritten, and all other stored keys are kept.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * This runnable stores the event bundle in the FSM context
 */
public class StoreEventBundleRunnable extends CameraRunnable {
    protected final FsmContext.BundleType mBundleType;

    public StoreEventBundleRunnable(FsmContext.BundleType type) {
        super();
        mBundleType = type;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsm, Object data) {
        super.run(stateKey, fsm, data);
        Bundle storedBundle = fsm.getBundle(mBundleType);
        // A null event leaves the stored bundle untouched. An event that is not a Bundle fails the
        // cast.
        if (data != null) {
            storedBundle.putAll((Bundle) data);
        }
    }
}
