/*
 * Guard that reads the DIRECTION int from the payload Bundle and passes when whether it equals the
 * ordinal of DragDirection.RIGHT matches the dragRight flag.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;

/**
 * Validates if horizontal drag was in the correct direction
 */
public class HorizontalDragGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private final boolean mDragRight;

    public HorizontalDragGuardRunnable(boolean dragRight) {
        mDragRight = dragRight;
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {

        Bundle bundle = (Bundle) payload;
        int direction = bundle.getInt("DIRECTION");
        // With dragRight false, any non-RIGHT direction, including up or down, passes; the payload
        // must be a non-null Bundle.
        boolean right = direction == Trigger.DragDirection.RIGHT.ordinal();
        return mDragRight == right;
    }
}
