package com.motorola.camera.fsm;

/**
 * Runnable interface to guard FSM's transitions.
 * Every method of this class should quickly return based upon comparison of event-related data
 * with data from C instance.
 */
public interface GuardedTransitionRunnable<C> {
    /**
     * Method to answer if Transition should be done or not
     * The guarded transition is only called if:
     *      * A transition exists for the event ID
     *      * The start state is active for the current state of the FSM
     *
     * @param fsmContext FSM context to which camera data like states
     *                   can be found and polled for answer if FSM can transition
     * @param data side effect used for retrieving details of event that guarded transition
     *             will be used for
     * @return {@code true} if Transition can be done {@code false} otherwise (FSM will stay in old state)
    */
    boolean canTransition(C fsmContext, Object data);
}
