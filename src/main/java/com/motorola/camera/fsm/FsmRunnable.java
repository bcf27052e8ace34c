package com.motorola.camera.fsm;

/**
 * Code that the FSM runs on a state's entry, exit or always, and before or after a transition.
 *
 * @param <S> the state key type
 * @param <C> the context type
 */
public interface FsmRunnable<S, C> {
    /**
     * @param state   the state the code runs for
     * @param context the FSM context
     * @param data    the data of the event that caused the run, or null
     */
    void run(S state, C context, Object data);
}
