/*
 * Guard that passes for vertical drags in landscape: the payload's ORIENTATION must be 90 or 270
 * and its DIRECTION must equal the ordinal of DragDirection UP or DOWN.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;

public class LandscapeVerticalRunnable implements GuardedTransitionRunnable<FsmContext> {

    @Override
    public boolean canTransition(FsmContext context, Object payload) {
        Bundle bundle = (Bundle) payload;
        int direction = bundle.getInt("DIRECTION");
        // only landscape/orientation are up or down (no consideration for accuracy)
        int orientation = bundle.getInt("ORIENTATION");
        // Orientation is compared exactly, so 89 or 0 fails, and LEFT or RIGHT fails even at 90.
        return (orientation == 90 || orientation == 270) &&
                (direction == Trigger.DragDirection.DOWN.ordinal() ||
                        direction == Trigger.DragDirection.UP.ordinal());
    }
}
