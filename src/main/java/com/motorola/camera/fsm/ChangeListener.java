package com.motorola.camera.fsm;

/**
 * Class representing listener for FSM's ChangeState events
 */
public abstract class ChangeListener<S, C> {

    /**
     * Callback method called every time FSM changes state
     */
    public abstract void stateChanged(ChangeEvent<S, C> event);
}
