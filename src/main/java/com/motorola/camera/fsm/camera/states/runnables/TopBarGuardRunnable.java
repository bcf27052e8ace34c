/*
 * Guard whose answer is fixed at construction: it allows the transition only when it was not built
 * in raw mode, whatever the event holds.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * This guard checks if entry into next fsm state is allowed
 */
public class TopBarGuardRunnable
        implements GuardedTransitionRunnable<FsmContext> {
    private final boolean mRawMode;

    public TopBarGuardRunnable(boolean rawMode) {
        mRawMode = rawMode;
    }

    @Override
    public boolean canTransition(FsmContext fsm, Object event) {
        Bundle eventBundle = (Bundle) event;
        return (!mRawMode);
    }
}
