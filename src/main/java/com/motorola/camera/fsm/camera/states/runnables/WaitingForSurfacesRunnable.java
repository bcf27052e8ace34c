/*
 * On entering the state, after the base run, asks the surface manager whether every surface type
 * the current mode setup requires is present, and only then sends SURFACES_COMPLETE; otherwise it
 * sends nothing.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

public class WaitingForSurfacesRunnable extends CameraRunnable {

    @Override
    public void run(StateKey previousState, FsmContext fsmContext,
            Object payload) {
        super.run(previousState, fsmContext, payload);
        if (fsmContext.getSurfaceManager().hasAllSurfaces(
                fsmContext.getModeSetup().getAllRequiredSurfaceTypes())) {
            fsmContext.sendTrigger(new Trigger(Trigger.Event.SURFACES_COMPLETE));
        }
    }

}
