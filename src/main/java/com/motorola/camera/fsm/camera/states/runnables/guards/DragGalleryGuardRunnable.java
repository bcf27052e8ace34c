/*
 * Gallery-drag guard that passes only when the payload Bundle has ENABLE set and the parent check,
 * built with dragRight false, accepts a direction other than RIGHT.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.FsmContext;

public class DragGalleryGuardRunnable extends HorizontalDragGuardRunnable {

    public DragGalleryGuardRunnable() {
        super(false);
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {
        Bundle bundle = (Bundle) payload;
        // A null payload fails here, before the parent reads the bundle.
        if (bundle == null) {
            return false;
        }
        boolean enable = bundle.getBoolean("ENABLE");
        boolean trueForLeft = super.canTransition(context, payload);
        return enable && trueForLeft;
    }
}
