/*
 * Runs a fixed sequence of CameraRunnables as one. The Builder collects them in insertion order,
 * and run hands each the same state, context and data, one after another on the calling thread.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to run multiple runnables
 */
public class CameraListRunnable extends CameraRunnable {
    private List<CameraRunnable> mRunnables;
    
    public static class Builder {
        private List<CameraRunnable> mRunnables = new ArrayList<>();
        
        public Builder() {
            
        }
        
        public Builder add(CameraRunnable runnable) {
            mRunnables.add(runnable);
            return this;
        }
        
        public CameraListRunnable build() {
            // The built runnable keeps this same list, so runnables added to the Builder
            // afterwards also run.
            return new CameraListRunnable(mRunnables);
        }
    }
    
    private CameraListRunnable(List<CameraRunnable> runnables) {
        // Null becomes an empty list, so run then does nothing beyond the base call.
        mRunnables = (runnables == null ? new ArrayList<CameraRunnable>() : runnables);
    }

    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        super.run(state, fsmContext, data);
        for(CameraRunnable runnable : mRunnables) {
            runnable.run(state, fsmContext, data);
        }
    }
}
