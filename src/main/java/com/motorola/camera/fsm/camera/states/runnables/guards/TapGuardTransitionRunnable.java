/*
 * Base for tap-based guards, giving subclasses a check that the payload Bundle holds a LOCATION
 * point and that TouchBorder accepts its x and y.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.graphics.PointF;
import android.os.Bundle;

import com.motorola.camera.TouchBorder;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * Utility to validate if the tap is allowed
 */
public abstract class TapGuardTransitionRunnable implements GuardedTransitionRunnable<FsmContext> {

    protected boolean tapAllowed(Bundle bundle) {
        PointF point = bundle.getParcelable("LOCATION");
        // A missing point counts as not allowed.
        return point != null && TouchBorder.isTouchAllowed(point.x, point.y);
    }
}
