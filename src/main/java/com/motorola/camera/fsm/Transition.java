package com.motorola.camera.fsm;

/**
 * Structure to hold info about appropriate member functions and
 * event-related data to check for valid FSM transition.
 */
public class Transition<E,S,C> {

    protected final E mEvent;
    /**
     * Only Fsm.addTransition uses this, to find the state that owns the transition.
     * State.addTransition ignores it.
     */
    protected S mStartState;
    /**
     * Null means the event is handled without a state change (see Fsm.processTransition).
     */
    protected final S mEndState;
    protected final FsmRunnable<S, C> mDoBefore;
    protected final FsmRunnable<S, C> mDoAfter;
    protected final GuardedTransitionRunnable mGuard;
    protected final boolean mFireChangeEvent;

    /**
     * Constructor for a transition.
     *
     * @param event the event that causes the transition
     * @param startState the start state for this transition
     * @param endState the state changed to with this event id
     */
    public Transition(E event, S startState, S endState) {
        // Convenience constructors fire change events by default. Only the full constructor can
        // turn them off.
        this(event, startState, endState, null, null, null, true);
    }

    /**
     * Constructor for a transition.
     *
     * @param event the event that causes the transition
     * @param startState the start state for this transition
     * @param endState the state changed to with this event id
     * @param guard the GuardedTransitionRunnable that determines if the transition can occur
     */
    public Transition(E event, S startState, S endState, GuardedTransitionRunnable guard){
        this(event, startState, endState, null, null,  guard, true);
    }

    /**
     * Constructor for a transition.
     *
     * @param event the event that causes the transition
     * @param startState the start state for this transition
     * @param endState the state changed to with this event id
     * @param doBefore a runnable to run before the state transition (if any)
     * @param doAfter a runnable to run after the state transition (if any)
     */
    public Transition(E event, S startState, S endState, FsmRunnable<S, C> doBefore, FsmRunnable<S, C> doAfter){
        this(event, startState, endState, doBefore,doAfter, null, true);
    }

    /**
     * Constructor for a transition.
     *
     * @param event the event that causes the transition
     * @param startState the start state for this transition
     * @param endState the state changed to with this event id
     * @param doBefore a runnable to run before the state transition (if any)
     * @param doAfter a runnable to run after the state transition (if any)
     * @param guard the op that determines if the transition can occur
     * @param fireChangeEvent if this variable is set to {@code false} then there will be no
     *                        Change Event fired for this transition
     */
    public Transition(E event, S startState, S endState, FsmRunnable<S, C> doBefore, FsmRunnable<S, C> doAfter,
                      GuardedTransitionRunnable guard, boolean fireChangeEvent) {
        if (event == null) {
            throw new RuntimeException("event must not be null");
        }

        mEvent = event;
        mStartState = startState;
        mEndState = endState;
        mDoBefore = doBefore;
        mDoAfter = doAfter;
        mGuard = guard;
        mFireChangeEvent = fireChangeEvent;
    }

    /**
     * With no guard, a transition can always fire. A guard is used as a raw type, so the context
     * is not type-checked against C.
     */
    public boolean canTransition(C context, Object data) {
        return mGuard == null || mGuard.canTransition(context, data);
    }
}
