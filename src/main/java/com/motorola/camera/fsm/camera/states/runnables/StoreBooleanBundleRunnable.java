/*
 * Writes a fixed boolean under a fixed key into one bundle of the FSM context each time it runs,
 * ignoring the event. The bundle type, key and value are all set once in the constructor.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreBooleanBundleRunnable extends CameraRunnable {

    private final FsmContext.BundleType mBundleType;
    private final String mConstant;
    private final boolean mValue;

    public StoreBooleanBundleRunnable(FsmContext.BundleType bundleType, String constant,
            boolean value) {
        mBundleType = bundleType;
        mConstant = constant;
        mValue = value;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object event) {
        fsmContext.getBundle(mBundleType).putBoolean(mConstant, mValue);
    }
}
