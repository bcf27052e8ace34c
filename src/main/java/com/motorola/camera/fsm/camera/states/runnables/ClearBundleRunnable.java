/*
 * Clears one FsmContext bundle, either immediately when run or, if posting was requested, in a
 * later message on the Handler's thread.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Handler;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class ClearBundleRunnable extends CameraRunnable {
    /**
     * Which bundle to clear; the same type is used on every run.
     */
    private final FsmContext.BundleType mBundleType;

    private final boolean mPost;
    /**
     * Created at construction, so it posts to the looper of the thread that built this runnable;
     * constructing it on a thread without a looper throws.
     */
    private final Handler mHandler = new Handler();

    public ClearBundleRunnable(FsmContext.BundleType type) {
        this(type, false);
    }

    public ClearBundleRunnable(FsmContext.BundleType type, boolean post) {
        mBundleType = type;
        mPost = post;
    }

    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        super.run(state, fsmContext, data);
        if (mPost) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearBundle();
                }
            });
        } else {
            clearBundle();
        }
    }

    private void clearBundle() {
        getFsmContext().clearBundle(mBundleType);
    }
}
