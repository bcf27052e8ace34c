/*
 * Builds camera FSM states and checks each one as it is constructed. The builder collects the key,
 * entry, exit and always-run code, parent, transitions and the auto-transition flag. build stamps
 * every transition with this state's key, then the constructor hands everything to State and
 * checks that the inherited mHierarchy matches the key path.
 */
package com.motorola.camera.fsm.camera;

import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.FsmRunnable;
import com.motorola.camera.fsm.State;
import com.motorola.camera.fsm.Transition;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CameraState extends State<Trigger, StateKey, FsmContext> {
    protected CameraState(Builder<?> builder) {
        super(builder.mStateKey, builder.mEntryCode, builder.mExitCode, builder.mAlwaysRunCode,
                builder.mParent, builder.mTransitions, builder.mAutoTransitionState);

        StateKey.Key[] stateKeys = this.getStateKey().getFullKey();
        StateKey.Key[] hierarchyKeys = new StateKey.Key[this.mHierarchy.length];

        for (int i = 0; i < this.mHierarchy.length; i++) {
            hierarchyKeys[i] = this.mHierarchy[i].getStateKey().getSubKey();
        }

        if (Util.VERBOSE) Log.v("CameraState", "statekeys: " + Arrays.toString(stateKeys) + " hierarchyKeys: " + Arrays.toString(hierarchyKeys));

        // Each hierarchy entry's sub key must equal the key at the same position. For a key of
        // [MODE, PHOTO, IDLE], the hierarchy must hold three states whose sub keys are MODE, PHOTO
        // and IDLE, in that order, or construction throws.
        if (!Arrays.equals(stateKeys, hierarchyKeys)) {
            throw new RuntimeException("This state hierarchy doesn't match its state key");
        }
    }

    public static Builder<?> builder() {
        return new Builder<CameraState>() {
            @Override
            public CameraState build() {
                // Transitions are created before their state exists, so their start state is set
                // here. Each transition therefore belongs to one state builder, since a transition
                // given to two keeps the key of whichever was built last.
                for (Transition<Trigger, StateKey, FsmContext> transition : mTransitions) {
                    ((CameraTransition) transition).startState(mStateKey);
                }

                return new CameraState(this);
            }
        };
    }

    public static abstract class Builder<T extends CameraState> {
        /**
         * LinkedHashSet keeps transitions in the order they were added and drops one that the set
         * judges a repeat.
         */
        protected final Set<Transition<Trigger, StateKey, FsmContext>> mTransitions = new LinkedHashSet<>();
        protected FsmRunnable<StateKey, FsmContext> mEntryCode;
        protected FsmRunnable<StateKey, FsmContext> mExitCode;
        protected FsmRunnable<StateKey, FsmContext> mAlwaysRunCode;
        protected State<Trigger, StateKey, FsmContext> mParent;
        protected StateKey mStateKey;
        /**
         * Stays false unless autoTransition(true) is called; the parent likewise stays null if
         * parent is never called.
         */
        protected boolean mAutoTransitionState;

        public Builder<T> state(StateKey stateKey) {
            mStateKey = stateKey;

            return this;
        }

        public Builder<T> entryCode(FsmRunnable<StateKey, FsmContext> entryCode) {
            mEntryCode = entryCode;

            return this;
        }

        public Builder<T> exitCode(FsmRunnable<StateKey, FsmContext> exitCode) {
            mExitCode = exitCode;

            return this;
        }

        public Builder<T> alwaysCode(FsmRunnable<StateKey, FsmContext> alwaysRunCode) {
            mAlwaysRunCode = alwaysRunCode;

            return this;
        }

        public Builder<T> parent(State<Trigger, StateKey, FsmContext> parent) {
            mParent = parent;

            return this;
        }

        public Builder<T> transition(CameraTransition transition) {
            mTransitions.add(transition);

            return this;
        }

        public Builder<T> transitions(Collection<CameraTransition> transitions) {
            mTransitions.addAll(transitions);

            return this;
        }

        public Builder<T> autoTransition(boolean auto) {
            mAutoTransitionState = auto;

            return this;
        }

        public abstract T build();
    }
}
