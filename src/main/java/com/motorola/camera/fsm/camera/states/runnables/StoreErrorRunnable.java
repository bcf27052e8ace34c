/*
 * Saves the triggering event object as the context's last error, replacing whatever was stored
 * before.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreErrorRunnable extends CameraRunnable {

    @Override
    public void run(StateKey stateKey, FsmContext fsm, Object event) {
        super.run(stateKey, fsm, event);
        fsm.setLastError(event);
    }
}
