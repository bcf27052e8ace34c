package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * Guard condition against a particular boolean constant value from the specified bundle
 */
public class BooleanBundleGuardRunnbale implements GuardedTransitionRunnable<FsmContext> {

    private final FsmContext.BundleType mType;
    private final boolean mDefault;
    private final boolean mGuard;
    private final String mConstant;

    /**
     * @param type type of bundle to access
     * @param constant global boolean constant to use
     * @param guard boolean value to guard against
     * @param defaultState default value of guard
     */
    public BooleanBundleGuardRunnbale(FsmContext.BundleType type, String constant,
            boolean guard, boolean defaultState) {
        mGuard = guard;
        mDefault = defaultState;
        mConstant = constant;
        mType = type;
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {
        // Throws if the context returns no bundle for this type.
        Bundle bundle = context.getBundle(mType);
        // A missing key reads as mDefault, so the guard passes on absence exactly when mDefault
        // equals mGuard.
        return mGuard == bundle.getBoolean(mConstant, mDefault);
    }
}
