/*
 * Base for code run by states and transitions: it stores the state key and FsmContext passed to
 * run and marks itself running.
 */
package com.motorola.camera.fsm.camera;

import com.motorola.camera.fsm.FsmRunnable;

public abstract class CameraRunnable implements FsmRunnable<StateKey, FsmContext> {
    protected boolean mIsRunning;
    private StateKey mState;
    private FsmContext mFsmContext;

    /**
     * Subclasses that override run need to call this, or getState and getFsmContext keep returning
     * null.
     */
    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        mFsmContext = fsmContext;
        mState = state;
        mIsRunning = true;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    protected final FsmContext getFsmContext() {
        return mFsmContext;
    }

    protected final StateKey getState() {
        return mState;
    }
}
