/*
 * Describes one camera transition: the event that fires it, the target state, code run before and
 * after, an optional guard, and whether a change event fires. The Builder gathers these. The
 * constructor wraps the event in a new Trigger and leaves the start state null until CameraState's
 * builder calls startState.
 */
package com.motorola.camera.fsm.camera;

import com.motorola.camera.fsm.FsmRunnable;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.Transition;

public class CameraTransition extends Transition<Trigger, StateKey, FsmContext> {
    protected CameraTransition(Builder<?> builder) {
        super(new Trigger(builder.mEvent), null, builder.mEndState, builder.mDoBefore,
                builder.mDoAfter, builder.mGuard, builder.mFireChangeEvent);
    }

    // This is needed because CameraState creates the Transitions and doesn't know its
    // own name at transition creation time
    void startState(StateKey startState) {
        mStartState = startState;
    }

    public static Builder<?> builder() {
        return new Builder<CameraTransition>() {
            @Override
            public CameraTransition build() {
                return new CameraTransition(this);
            }
        };
    }

    public static abstract class Builder<T extends CameraTransition> {
        /**
         * There is no default event or end state; whatever is set, null included, goes unchanged
         * into the new Trigger and the Transition constructor.
         */
        private Trigger.Event mEvent;
        private StateKey mEndState;
        private FsmRunnable<StateKey, FsmContext> mDoBefore;
        private FsmRunnable<StateKey, FsmContext> mDoAfter;
        private GuardedTransitionRunnable mGuard;
        /**
         * Change events fire by default; only fireChangeEvent(false) turns them off for this
         * transition.
         */
        private boolean mFireChangeEvent = true;

        public Builder<T> event(Trigger.Event event) {
            mEvent = event;

            return this;
        }

        public Builder<T> to(StateKey endState) {
            mEndState = endState;

            return this;
        }

        public Builder<T> doBefore(FsmRunnable<StateKey, FsmContext> doBefore) {
            mDoBefore = doBefore;

            return this;
        }

        public Builder<T> doAfter(FsmRunnable<StateKey, FsmContext> doAfter) {
            mDoAfter = doAfter;

            return this;
        }

        public Builder<T> guard(GuardedTransitionRunnable guard) {
            mGuard = guard;

            return this;
        }

        public Builder<T> fireChangeEvent(boolean fire) {
            mFireChangeEvent = fire;

            return this;
        }

        /**
         * Subclasses fix the concrete type; builder() returns one that makes a plain
         * CameraTransition.
         */
        public abstract T build();
    }
}
