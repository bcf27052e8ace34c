/*
 * Stores the surface holder carried by the event in the context's surface manager. The event must
 * be a SurfaceManager.SurfaceHolder, or the cast throws.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;

/**
 * Runnable used for storing the surface holder passed with the event.
 */
public class SetSurfaceRunnable extends CameraRunnable {

    @Override
    public void run(StateKey stateKey, FsmContext context, Object event) {
        super.run(stateKey, context, event);
        context.getSurfaceManager().setSurface((SurfaceManager.SurfaceHolder) event);
    }
}
