/*
 * Single-tap guard that passes only for a TOUCH trigger whose LOCATION lies inside the allowed
 * touch border, then requires the CAPTURE_ACTION setting to be 0 and chooses capture or timer by
 * whether the payload's TIMER is non-zero.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

/**
 * Checks conditions for single tap triggers
 */
public class SingleTapGuardRunnable extends TapGuardTransitionRunnable {

    private final SingleTapCondition mType;

    public SingleTapGuardRunnable(SingleTapCondition condition) {
        mType = condition;
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {
        Bundle bundle = (Bundle) payload;
        Trigger.TriggerType type = (Trigger.TriggerType) bundle.getSerializable("CAPTURE_TRIGGER");
        boolean fromTouch = Trigger.TriggerType.TOUCH.equals(type);
        // A tap outside the border, or any other trigger type, fails before the setting is read.
        if (!tapAllowed(bundle) || !fromTouch) {
            return false;
        }
        boolean timerPresent = getTimerDelay(bundle) != 0;
        boolean pressMode = ((Integer) SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue())
                .intValue() == 0;
        // Example: an allowed touch with mode 0 and TIMER 0 passes SINGLE_TAP_CAPTURE; with TIMER
        // 10 only SINGLE_TAP_TIMER passes; with mode 1 neither does.
        switch (mType){
            case SINGLE_TAP_CAPTURE:
                return pressMode && !timerPresent;
            case SINGLE_TAP_TIMER:
                return pressMode && timerPresent;
        }
        return false;
    }

    private int getTimerDelay(Bundle bundle) {
        return bundle.getInt("TIMER", 0);
    }


    public enum SingleTapCondition {
        SINGLE_TAP_CAPTURE,
        SINGLE_TAP_TIMER
    }
}
