/*
 * Puts a fixed string under a fixed key in one context bundle each time it runs, regardless of the
 * event. The bundle type, key and value are all set by the constructor.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreStringBundleRunnable extends CameraRunnable {

    private final FsmContext.BundleType mBundleType;
    private final String mConstant;
    private final String mValue;

    public StoreStringBundleRunnable(FsmContext.BundleType bundleType, String constant,
            String value) {
        mBundleType = bundleType;
        mConstant = constant;
        mValue = value;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object event) {
        // A null value is stored as a null entry under the key.
        fsmContext.getBundle(mBundleType).putString(mConstant, mValue);
    }
}
