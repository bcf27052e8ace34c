/*
 * Combines transition guards into one that passes only if every member passes, checking them in
 * insertion order and stopping at the first false, so later guards are not evaluated. Instances
 * come only from the nested Builder, since the constructor is private.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls all listed runnables.
 * Returns true if all GuardRunnables return true. False at first runnable returning false.
 */
public class GuardedTransitionListRunnable implements GuardedTransitionRunnable<FsmContext> {

    private List<GuardedTransitionRunnable> mRunnables;

    private GuardedTransitionListRunnable(List<GuardedTransitionRunnable> runnables) {
        // can't be null
        mRunnables = runnables == null ? new ArrayList<GuardedTransitionRunnable>() : runnables;
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {

        // An empty list passes, because the loop never returns false.
        for (GuardedTransitionRunnable<FsmContext> runnable : mRunnables) {
            if (!runnable.canTransition(context, payload)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Build GuardedTransitionList Runnable
     */
    public static class Builder {
        private List<GuardedTransitionRunnable> mRunnables = new ArrayList<>();

        public Builder add(GuardedTransitionRunnable runnable){
            mRunnables.add(runnable);
            return this;
        }

        /**
         * The built guard keeps the builder's own list, so guards added to the builder afterwards
         * are also checked by it.
         */
        public GuardedTransitionListRunnable build() {
            return new GuardedTransitionListRunnable(mRunnables);
        }
    }

}
