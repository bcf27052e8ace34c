package com.motorola.camera.fsm;

import android.support.annotation.NonNull;

import com.motorola.camera.fsm.camera.StateKey;

import java.util.Collection;

/**
 * This class represents change of FSM state
 */
public final class ChangeEvent<S, C> {

    /**
     * ChangeEvent type
     */
    public enum Type {
        /**
         * FSM is exiting a state hierarchy
         */
        EXITING,
        /**
         * FSM is entering a state hierarchy
         */
        ENTERING,
        /**
         * FSM is re-entering a state. This happens when some event triggers without or before a transition and the
         * stateBefore and stateAfter are the same
         */
        REENTERING
    }

    /**
     * Key of the state this event is about; the equality checks below call equals on it, so the
     * constructor requires it to be non-null.
     */
    public final S mState;

    public final Type mType;

    private final C mFsmContext;

    /**
     * The context is kept only so listeners can read it and so toString can print it; it does not
     * affect equality checks.
     */
    public ChangeEvent(@NonNull C fctx, @NonNull S state, @NonNull Type type) {
        mFsmContext = fctx;
        mState = state;
        mType = type;
    }

    public C getContext() {
        return mFsmContext;
    }

    /**
     * Method to check if FSM is about to exit state
     *
     * @param state state
     *
     * @return {@code true} if state is exiting for FSM; {@code false} otherwise
     */
    public boolean isExiting(S state) {
        return Type.EXITING == mType && mState.equals(state);
    }

    /**
     * Method to check if FSM is about to enter state
     *
     * @param state state
     *
     * @return {@code true} if state is entering for FSM; {@code false} otherwise
     */
    public boolean isEntering(S state) {
        return Type.ENTERING == mType && mState.equals(state);
    }

    /**
     * Method to check if FSM is about to exit any of state from keys
     *
     * @param keys states
     *
     * @return {@code true} if any state is exiting for FSM; {@code false} otherwise
     */
    public final boolean isExiting(@NonNull Collection<StateKey> keys) {
        // The collection is typed StateKey while mState is S, so this only matches when S is
        // StateKey or equal to it; contains relies on the keys' equals.
        return Type.EXITING == mType && keys.contains(mState);
    }

    /**
     * Method to check if FSM is about to enter any of state from keys
     *
     * @param keys states
     *
     * @return {@code true} if any state is entering for FSM; {@code false} otherwise
     */
    public boolean isEntering(@NonNull Collection<StateKey> keys) {
        return Type.ENTERING == mType && keys.contains(mState);
    }

    /**
     * Method to check if FSM is about to re-enter state
     *
     * @param state state
     *
     * @return {@code true} if state is re-entering for FSM; {@code false} otherwise
     */
    public boolean isReentering(S state) {
        // REENTERING is only produced for transitions with no end state, so a self transition to
        // the same key shows up as EXITING and ENTERING, never as this.
        return Type.REENTERING == mType && mState.equals(state);
    }

    @Override
    public String toString() {
        return "ChangeEvent{" + "state:" + mState + " type:" + mType + " " + mFsmContext + "}";
    }
}
