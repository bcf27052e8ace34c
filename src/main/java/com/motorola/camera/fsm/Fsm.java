package com.motorola.camera.fsm;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.motorola.camera.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The finite state machine class.
 */
public class Fsm<E, S, C> {

    private static final String TAG = Fsm.class.getSimpleName();

    private static final boolean EXTRA_LOG = false;

    private S mCurrentState;
    private E mAutoTransEvent;

    /**
     * One State per key; addState keeps the first one registered and ignores later ones with the
     * same key.
     */
    private final Map<S, State<E,S,C>> mStates;
    private final C mFsmContext;
    /**
     * Each key maps to a weak set, so a listener with no other strong reference stops being
     * notified once it is collected.
     */
    private final Map<S, Set<ChangeListener<S, C>>> mChangeListenersMap = new HashMap<>();

    /**
     * Construct a new finite state machine
     *
     * @param context        Context object to pass to FsmRunnables to give access to some external
     *                           objects that will be necessary to set data / cause side effects on
     *                           transitions.
     * @param estimatedSize  The number of states that are initially expected. Resizing the internal
     *                           storage is expensive, so setting this to a reasonable number can help.
     */
    public Fsm(C context, int estimatedSize){
        mFsmContext = context;
        mStates = new HashMap<>(estimatedSize);
    }

    /**
     * Get the current state
     */
    public S getState(){
        return mCurrentState;
    }

    /**
     * Add a state to the FSM. The first state added will become the starting state
     *
     * @param state the new state
     */
    public void addState(State<E,S,C> state){
        // This must be computed before the put below; otherwise the map would never be empty here
        // and no starting state would be set.
        boolean start = mStates.size() == 0;

        if (!mStates.containsKey(state.mStateKey)) {
            mStates.put(state.mStateKey, state);
        }

        if (start) {
            setState(state.mStateKey);
        }
    }

    /**
     * Set the event used to trigger an Auto state transition
     *
     * If a State in this Fsm has its AutoTransitionState parameter set to true,
     * this event is sent to the Fsm right after a transition into that state.
     */
    public void setAutoTransitionEvent(E event){
        mAutoTransEvent = event;
    }

    /**
     * This will force set the FSM into a particular state.
     *
     * @param state the new state
     */
    public void setState(S state){
        // This runs no entry, exit or always code and fires no change events.
        mCurrentState = state;
    }

    /**
     * Add a transition for a given state
     */
    public void addTransition(Transition<E,S,C> transition){
        // The start state must be added before its transitions, or this throws.
        State<E,S,C> startState = mStates.get(transition.mStartState);

        if (startState == null){
            throw new NoSuchElementException("Missing state: " + transition.mStartState);
        }

        startState.addTransition(transition);
    }

    /**
     * Add a change listener for FSM's states changes
     *
     * @param listener listener to be added
     * @param keys snapshot of states that listener is interested in
     */
    public void addChangeListener(@NonNull ChangeListener<S, C> listener, @NonNull Collection<S> keys) {
        for (S key : keys) {
            if (mChangeListenersMap.containsKey(key)) {
                mChangeListenersMap.get(key).add(listener);
            } else {
                // weakly referenced listeners, so they can be garbage collected
                Set<ChangeListener<S, C>> set = Collections.newSetFromMap(new WeakHashMap<ChangeListener<S, C>, Boolean>());
                set.add(listener);
                mChangeListenersMap.put(key, set);
            }
        }
    }

    /**
     * Remove a change listener from the FSM's given states changes listeners
     *
     * @param listener listener to be removed
     * @param keys snapshot of states that listener has been listening for
     */
    public void removeChangeListener(@NonNull ChangeListener listener, @NonNull Collection<S> keys) {
        for (S key : keys) {
            if (mChangeListenersMap.containsKey(key)) {
                mChangeListenersMap.get(key).remove(listener);
            }
        }
    }

    /**
     * Send an event to the finite state machine
     *
     * @param event the event
     */
    private boolean handleEvent(E event){
        // Used only for auto-transitions, which pass no data to the guards and runnables.
        return handleEvent(event, null);
    }

    /**
     * Send an event to the finite state machine
     *
     * @param event the event
     * @param data object used for side effect of this event
     */
    public boolean handleEvent(E event, Object data){

        if (Util.DEBUG)
            Log.d(TAG,this + " event:" + event);

        // If mCurrentState has no registered State (for example, nothing was added yet), this is
        // null and the next line throws.
        State<E,S,C> currentState = mStates.get(mCurrentState);

        boolean found = false;

        if (currentState.mTransitions.containsKey(event)){
            found = processTransition(currentState, event, data);
        }

        if (!found) {
            // special case for internal forward transitions: look back up the tree to see
            // the first parent transition that might work.
            State<E, S, C>[] hierarchy = currentState.getHierarchy();

            // This walks from the deepest state up to the root. The last entry is the current
            // state itself, so it is tried a second time, but only after its own transitions have
            // already failed to fire.
            for (int iState = hierarchy.length - 1; iState >= 0 && !found; --iState) {
                currentState = hierarchy[iState];

                if (currentState.mTransitions.containsKey(event)){
                    found = processTransition(currentState, event, data);
                }
            }
        }

        return found;
    }

    /**
     * Getter for the context of this finite state machine
     */
    public C getContext(){ return mFsmContext; }

    /**
     *
     * @param fromState the current state
     * @param leastCommonParent the least common parent (e.g., when leaving a child state) or
     *                          null if there is no common parent
     * @param data Side effect object
     */
    private void runExitCode(State<E, S, C> fromState, State<E, S, C> leastCommonParent, Object data){
        // Exit code runs child first, up to but excluding the common parent. With a null parent it
        // runs through the root.
        while(fromState != null && fromState != leastCommonParent) {
            fromState.runExitCode(mFsmContext, data);
            fromState = fromState.getParent();
        }
    }

    /**
     *
     * @param toState the new current state
     * @param leastCommonParent the least common parent (e.g., when entering a child state) or
     *                          null if there is no common parent
     * @param data side effect object
     *
     * Note: this will execute down entry codes from the least common parent,
     * but not including the least common parent
     */
    private void runEntryCode(State<E, S, C> toState, State<E, S, C> leastCommonParent, Object data){
        // The result is the index just below the common parent, or 0 when there is none, so the
        // entry code runs from the outermost new state down to the target.
        int iState = findIndexOfLeastCommonParent(toState, leastCommonParent);
        // note: iState refers to the leastCommonParent so we increment to omit it

        State<E, S, C>[] hierarchy = toState.getHierarchy();
        for (;iState < hierarchy.length; ++iState) {
            hierarchy[iState].runEntryCode(mFsmContext, data);
        }
    }

    /**
     *
     * @param toState the new current state
     * @param leastCommonParent the least common parent (e.g., when entering a child state) or
     *                          null if there is no common parent
     * @param data side effect object
     *
     * Note: this will execute down always-run codes from the least common parent,
     * but not including the least common parent
     */
    private void runAlwaysCode(State<E, S, C> toState, State<E, S, C> leastCommonParent, Object data){
        int iState = findIndexOfLeastCommonParent(toState, leastCommonParent);
        // note: iState refers to the leastCommonParent so we increment to omit it

        State<E, S, C>[] hierarchy = toState.getHierarchy();
        for (;iState < hierarchy.length; ++iState) {
            hierarchy[iState].runAlwaysCode(mFsmContext, data);
        }
    }

    /**
     * Fire FSM's change events in correct order
     *
     * @param stateBefore pre-transition state
     * @param stateAfter post-transition state
     * @param leastCommonParent the least common parent (e.g., when entering a child state) or
     *                          null if there is no common parent
     */
    private void fireChangeEvent(State<E, S, C> stateBefore, State<E, S, C> stateAfter, State<E, S, C> leastCommonParent) {
        // A LinkedHashSet keeps insertion order, so exits are fired first (deepest first), then
        // entries (outermost first).
        Set<Pair<S, ChangeEvent.Type>> stateLog = new LinkedHashSet<>();  // exit/enter log
        // build state exiting log in LIFO order
        while(stateBefore != null && stateBefore != leastCommonParent) {
            stateLog.add(new Pair<S, ChangeEvent.Type>(stateBefore.mStateKey, ChangeEvent.Type.EXITING));
            stateBefore = stateBefore.getParent();
        }
        // build state entering log in FIFO order
        int iState = findIndexOfLeastCommonParent(stateAfter, leastCommonParent);
        State<E, S, C>[] hierarchy = stateAfter.getHierarchy();
        for (;iState < hierarchy.length; ++iState) {
            stateLog.add(new Pair<>(hierarchy[iState].mStateKey, ChangeEvent.Type.ENTERING));
        }

        // fire a change event for every log entry
        for (Pair<S, ChangeEvent.Type> item : stateLog) {
            fireChangeEvent(item.first, item.second);
        }
    }

    /**
     * Helper method to find the index just below leastCommonParent inside the hierarchical
     * representation of fromState
     *
     * @param leastCommonParent least common parent (e.g., when entering a child state) or
     *                          null if there is no common parent
     */
    private int findIndexOfLeastCommonParent(State<E, S, C> fromState, State<E, S, C> leastCommonParent) {
        int rc = 0;
        // note: iState refers to the leastCommonParent so we increment to omit it
        State<E, S, C>[] hierarchy = fromState.getHierarchy();
        if (leastCommonParent != null) {
            for(int iState = 0; iState < hierarchy.length; ++iState) {
                if (hierarchy[iState] == leastCommonParent) {
                    // For hierarchy [A, B, C] with parent B, this returns 2, so only C is entered.
                    // If the parent is not found, it returns 0.
                    rc = iState + 1;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Fire FSM's change event
     *
     * @param state pre-transition/post-transition state
     * @param type event type
     */
    private void fireChangeEvent(S state, ChangeEvent.Type type) {
        ChangeEvent<S, C> fsmEvent = new ChangeEvent<>(mFsmContext, state, type);
        // States that no listener has asked about produce no callbacks, although an event object
        // is still allocated.
        if (mChangeListenersMap.containsKey(state)) {
            for (ChangeListener<S, C> listener : mChangeListenersMap.get(state)) {
                listener.stateChanged(fsmEvent);
            }
        }
    }

    /**
     * Private helper for processing new transitions
     *
     * @param fromState the current state
     * @param event the event to process
     * @param data side effect object
     * @return true if a transition for the event was handled
     */
    private boolean processTransition(State<E, S, C> fromState, E event, Object data){
        boolean rc = false;

        // This assumes a list exists for the event. Callers check containsKey first, since
        // getTransition returns null for an unknown event.
        for (Transition<E, S, C> transition : fromState.getTransition(event)) {

            // if the transition canTransition does exist, run it
            if (transition.canTransition(mFsmContext, data)) {

                rc = true;

                // This is the real current state, which can be deeper than fromState when the
                // transition was found on an ancestor. Exits start here.
                State<E, S, C> previousState = mStates.get(mCurrentState);

                // A null end state handles the event in place: no exit, entry or always code runs,
                // only the runnables and an optional REENTERING event.
                if (transition.mEndState == null) {

                    if (Util.DEBUG)
                        Log.d(TAG, this + " Handling event with no transition " + fromState.getStateKey());

                    if (transition.mDoBefore != null){
                        transition.mDoBefore.run(mCurrentState, mFsmContext, data);
                    }

                    if (transition.mDoAfter != null) {
                        transition.mDoAfter.run(mCurrentState, mFsmContext, data);
                    }

                    // notify of a state change
                    if (transition.mFireChangeEvent) {
                        fireChangeEvent(mCurrentState, ChangeEvent.Type.REENTERING);
                    }

                } else {
                    State<E, S, C> newState = mStates.get(transition.mEndState);

                    if (newState == null) {
                        throw new RuntimeException("Transition \"to\" state:" + transition.mEndState +
                                " hasn't been loaded!");
                    }

                    // the least common parent will be the parent of both
                    State<E, S, C> leastCommonParent =
                            fromState.getLeastCommonParent(newState);

                    // A transition back to the current state skips exit and entry code, but still
                    // runs the always code and fires change events.
                    boolean newStateChanged =
                            transition.mEndState.equals(mCurrentState) ? false : true;

                    if (Util.DEBUG)
                        Log.d(TAG,this + " Transition from " + fromState.getStateKey() + " to "
                                + newState.getStateKey() + " leastCommonParent:"
                                + (leastCommonParent != null
                                ? leastCommonParent.getStateKey() : null ));

                    if (transition.mDoBefore != null){
                        transition.mDoBefore.run(mCurrentState, mFsmContext, data);
                    }

                    // doBefore sees the old state. The current state changes only after the exit
                    // code has run.
                    if (newStateChanged) {
                        // this is not a self transition so we need to call the exit code
                        runExitCode(previousState, leastCommonParent, data);
                    }

                    // update the current state
                    setState(transition.mEndState);

                    // Always code runs before entry code, from below the common parent down to the
                    // new state.
                    runAlwaysCode(newState, leastCommonParent, data);

                    if (newStateChanged) {
                        // this is not a self transition so we need to call the entry code
                        runEntryCode(newState, leastCommonParent, data);
                    }

                    if (transition.mDoAfter != null) {
                        transition.mDoAfter.run(mCurrentState, mFsmContext, data);
                    }

                    // notify of a state change
                    if (transition.mFireChangeEvent) {
                        // Listeners are notified only after all state code and doAfter have
                        // finished.
                        fireChangeEvent(previousState, newState, leastCommonParent); // run callbacks
                    }

                    // check for an auto-transition state
                    if (newState.mAutoTransitionState) {
                        // This recurses into handleEvent with a null event if
                        // setAutoTransitionEvent was never called; HashMap accepts the null key,
                        // so this simply finds no transition.
                        handleEvent(mAutoTransEvent);
                    }
                }

                // do not process any other transitions because we already found one
                break;
            } // else move on to the next transition handler for this event
        }
        return rc;
    }

    @Override
    public String toString() {
        return "<" + hashCode() + ">";
    }
}
