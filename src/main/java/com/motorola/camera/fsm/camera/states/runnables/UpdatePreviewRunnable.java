package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Applies changed settings to the preview: the streaming requests are set up again from the
 * settings, then issued as the repeating request, which sends SET_REPEATING_COMPLETE.
 */
public class UpdatePreviewRunnable extends SetRepeatingRequestRunnable {
    private static final String TAG = UpdatePreviewRunnable.class.getSimpleName();

    @Override
    public void run(StateKey stateKey, FsmContext context, Object event) {
        // This must come before super.run, which issues the requests set up here. The other way
        // round would stream the old settings.
        context.getModeSetup().setupStreamingRequests(context);
        super.run(stateKey, context, event);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
