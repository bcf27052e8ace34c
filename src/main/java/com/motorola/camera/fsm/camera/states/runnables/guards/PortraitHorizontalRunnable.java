/*
 * Guard that passes for horizontal drags in portrait: the payload's ORIENTATION must be 0 or 180
 * and its DIRECTION must equal the ordinal of DragDirection LEFT or RIGHT.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;

public class PortraitHorizontalRunnable implements GuardedTransitionRunnable<FsmContext>{

    @Override
    public boolean canTransition(FsmContext context, Object payload) {
        Bundle bundle = (Bundle) payload;
        int direction = bundle.getInt("DIRECTION");
        // only portrait/orientation are left or right (no consideration for accuracy)
        int orientation = bundle.getInt("ORIENTATION");
        // Orientation is compared exactly, so 90 or 1 fails, and UP or DOWN fails even at 0.
        return (orientation == 0 || orientation == 180) &&
                (direction == Trigger.DragDirection.RIGHT.ordinal() ||
                        direction == Trigger.DragDirection.LEFT.ordinal());
    }
}
