/*
 * Guard that passes only when both the camera-key and focus-key pressed flags in the chosen
 * context bundle equal the states given to the constructor.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * Guard Condition to match Camera key and focus key status
 */
public class CameraKeyStatusGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private boolean mFocusShouldBePressed;
    private boolean mCameraShouldBePressed;
    private FsmContext.BundleType mBundleType;

    public CameraKeyStatusGuardRunnable(boolean cameraPressed,
            boolean focusPressed, FsmContext.BundleType type) {
        mFocusShouldBePressed = focusPressed;
        mCameraShouldBePressed = cameraPressed;
        mBundleType = type;
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {

        Bundle bundle = context.getBundle(mBundleType);
        // Bundle.getBoolean returns false for absent keys, so a bundle without these flags reads
        // as both keys released; a guard built with (false, false) passes on an empty bundle.
        boolean focusPressed = bundle.getBoolean("FOCUS_KEY_PRESSED");
        boolean cameraPressed = bundle.getBoolean("CAMERA_KEY_PRESSED");
        return mCameraShouldBePressed == cameraPressed
                && mFocusShouldBePressed == focusPressed;
    }
}
