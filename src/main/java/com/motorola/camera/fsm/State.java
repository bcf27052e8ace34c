package com.motorola.camera.fsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A state for a {@link com.motorola.camera.fsm.Fsm}.
 * @param <E> Enum defining the allowed events
 * @param <S> Enum defining the allowed states
 * @param <C> Special data and interfaces used to implement rules governing state transitions
 */
public class State<E,S,C> {

    protected final String mQualifiedName;
    protected final State<E,S,C> mParent;
    /**
     * This is the path from the root down to and including this state, so index 0 is always the
     * root state.
     */
    protected final State<E,S,C>[] mHierarchy;

    final S mStateKey;
    /**
     * Specifies if this state will accept an Auto-transition
     * Must also call setAutoTransitionEvent in the FSM event handler to enable auto-transitions.
     */
    final boolean mAutoTransitionState;
    /**
     * Transitions are grouped per event, and their order is the order they were added. Fsm fires
     * the first one whose guard passes.
     */
    final Map<E,List<Transition<E,S,C>>> mTransitions;
    final FsmRunnable<S, C> mEntryCode;
    final FsmRunnable<S, C> mExitCode;
    /**
     * Code run on every transition into this state, even if the transition does not lead to a
     * different state. It also gets run when a transition into a child state occurs.
     */
    final FsmRunnable<S, C> mAlwaysRunCode;

    /**
     * Construct a dead end state with no transitions
     *
     * @param stateKey enum key that defines this state
     */
    public State(S stateKey){
        this(stateKey, null, null, null, null, null, false);
    }

    /**
     * Construct a top level state with no transitions
     *
     * @param stateKey enum key that defines this state
     * @param entryCode code to run when entering the state
     * @param exitCode code to run when exiting the state
     * @param alwaysRunCode code to run on every transition into the state
     */
    public State(S stateKey, FsmRunnable<S, C> entryCode, FsmRunnable<S, C> exitCode,
                 FsmRunnable<S, C> alwaysRunCode){
        this(stateKey, entryCode, exitCode, alwaysRunCode, null, null, false);
    }

    /**
     * Construct a new state object.
     *
     * @param stateKey enum key that defines this state
     * @param entryCode code to run when entering the state
     * @param exitCode code to run when exiting the state
     * @param transitions transitions into other states
     */
    public State(S stateKey, FsmRunnable<S, C> entryCode, FsmRunnable<S, C> exitCode,
                 FsmRunnable<S, C> alwaysRunCode, State<E,S,C> parent,
                 Collection<Transition<E,S,C>> transitions, boolean autoTransitionState ){
        // The key is used as a map key and in equals checks, so it must not be null.
        if (stateKey == null) {
            throw new RuntimeException("stateKey must not be null");
        }
        mStateKey = stateKey;
        mAutoTransitionState = autoTransitionState;

        mTransitions = new HashMap<>();
        if (transitions != null) {
            for(Transition<E,S,C> transition : transitions){
                addTransition(transition);
            }
        }

        mEntryCode = entryCode;
        mExitCode = exitCode;
        mAlwaysRunCode = alwaysRunCode;
        mParent = parent;

        if (mParent == null) {
            mQualifiedName = mStateKey.toString();
            // A root state's hierarchy holds only the state itself, which is why the child copy
            // below adds exactly one slot.
            mHierarchy = new State[]{this};
        } else {
            // Names are joined by ":" from the root, e.g. "A:B" for B under A.
            mQualifiedName = mParent.getQualifiedName() + ":" + mStateKey.toString();
            State<E,S,C>[] parentHierarchy = mParent.getHierarchy();
            mHierarchy = new State[parentHierarchy.length + 1];

            // Any of our parents' parents will be at the top.
            // copy all parent references, then add the reference for the parent
            int iParentState = 0;
            // copy the parent hierarchy to the beginning
            while(iParentState < parentHierarchy.length) {
                mHierarchy[iParentState] = parentHierarchy[iParentState];
                ++iParentState;
            }
            // copy the last item
            mHierarchy[iParentState] = this;
        }
    }

    /**
     * Add a transition from this state to another state
     *
     * If transitions for that event already exist, the new one is appended to them
     */
    public void addTransition(Transition<E,S,C> transition){
        if (mTransitions.containsKey(transition.mEvent)){
            mTransitions.get(transition.mEvent).add(transition);
        } else {
            List<Transition<E, S, C>> transitionList = new ArrayList<>(1);
            transitionList.add(transition);
            mTransitions.put(transition.mEvent, transitionList);
        }
    }

    /**
     * Retrieve the transitions
     *
     * @param event the event ID
     * @return returns an ArrayList of transitions
     *      Unless the caller has multiple Transitions with the same
     *      event ID, there should only be one transition in the returned
     *      list.
     */
    public List<Transition<E,S,C>> getTransition(E event){
        // Returns null when this state has no transitions for the event, not an empty list.
        return mTransitions.get(event);
    }

    public String getQualifiedName() {
        return mQualifiedName;
    }

    State<E, S, C>[] getHierarchy() {
        return mHierarchy;
    }

    State<E, S, C> getParent() {
        return mParent;
    }

    /**
     *
     * @param state another state
     * @return the least common parent or null if there is no common parent
     */
    public State<E, S, C> getLeastCommonParent(State<E, S, C> state) {
        // The comparison is by identity, so two different State objects with the same key do not
        // count as a common parent.
        State<E, S, C>[] thisHierarchy = mHierarchy;
        State<E, S, C>[] thatHierarchy = state.getHierarchy();

        int index = 0;
        State<E, S, C> leastCommonParent = null;
        // evaluate the left and right hierarchies left to right
        while (index < thisHierarchy.length && thatHierarchy.length > index) {
            // keep the deepest state shared by both hierarchies
            if (thisHierarchy[index] == state.getHierarchy()[index]) {
                // Because both arrays start at their roots, this advances while the prefixes
                // match. For [A, B, C] and [A, B, D], the result is B.
                leastCommonParent = thisHierarchy[index];
                ++index;
            } else {
                break;
            }
        }

        // Returns null when the roots differ. If one state is an ancestor of the other, it returns
        // that ancestor.
        return leastCommonParent;
    }

    /**
     * Method invoked to run the entry code for this state.
     *
     * @param context context to retrieve current state information for
     * @param data side effect object
     */
    void runEntryCode(C context, Object data) {
        if (mEntryCode != null) {
            mEntryCode.run(mStateKey, context, data);
        }
    }

    /**
     * Method invoked to run the exit code for this state.
     *
     * @param context context to retrieve current state information for
     * @param data side effect object
     */
    void runExitCode(C context, Object data) {
        if (mExitCode != null) {
            mExitCode.run(mStateKey, context, data);
        }
    }

    /**
     * Method invoked to run code for this state without investigation of transition
     *
     * @param context context to retrieve current state information for
     * @param data side effect object
     */
    void runAlwaysCode(C context, Object data) {
        if (mAlwaysRunCode != null) {
            mAlwaysRunCode.run(mStateKey, context, data);
        }
    }

    /**
     * Getter for the FSM state this State object is tied to
     *
     * @return FSM state this State object is tied to
     */
    public S getStateKey() {
        return mStateKey;
    }
}
