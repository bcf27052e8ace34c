/*
 * Guard that compares the HISTORY_STATE string in the context's HISTORY bundle with the string
 * form of the state key given at construction, passing on exact equality.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Checks if previous state the FSM is in the defined state.
 */
public class HistoryGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
    
    private final String mState;

    public HistoryGuardRunnable(@NonNull StateKey matchingState) {
        mState = matchingState.toString();
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {
        Bundle bundle = context.getBundle(FsmContext.BundleType.HISTORY);
        String history = bundle.getString("HISTORY_STATE");
        // A missing history entry breaks this guard's precondition, so it throws
        // IllegalStateException instead of returning false.
        if (history == null) {
            throw new IllegalStateException("no history state was defined");
        }
        return mState.equals(history);
    }
}
