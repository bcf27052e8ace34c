/*
 * On app exit, dumps the image capture queue and then clears the SESSION bundle of the given
 * context.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.saving.ImageCaptureManager;

public class CloseAppExitRunnable extends CameraRunnable {
    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        super.run(state, fsmContext, data);
        ImageCaptureManager.dumpCaptureQueue();
        fsmContext.clearBundle(FsmContext.BundleType.SESSION);
    }
}
