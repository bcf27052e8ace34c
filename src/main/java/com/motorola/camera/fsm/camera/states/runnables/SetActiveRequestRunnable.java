/*
 * Sets the mode setup's streaming requests to a fixed list of request ids whenever the state runs.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

import java.util.List;

/**
 * Sets active requests on Mode Setup.
 */
public class SetActiveRequestRunnable extends CameraRunnable {

    /**
     * Held by reference, so changes the caller makes to the list after construction show up in
     * later runs.
     */
    private final List<Integer> mIds;

    public SetActiveRequestRunnable(List<Integer> ids) {
        mIds = ids;
    }

    @Override
    public void run(StateKey key, FsmContext context, Object payload) {
        super.run(key, context, payload);
        context.getModeSetup().setStreamingRequests(mIds);
    }
}
