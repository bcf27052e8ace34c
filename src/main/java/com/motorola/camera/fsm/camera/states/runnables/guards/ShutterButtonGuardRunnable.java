/*
 * Shutter-button guard that rejects any CAPTURE_TRIGGER other than SHUTTER_BTN, requires the
 * CAPTURE_ACTION setting to be 0 or 1, then matches the chosen condition by whether the payload's
 * TIMER is non-zero.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

public class ShutterButtonGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private final ShutterButtonCondition mType;

    public ShutterButtonGuardRunnable(ShutterButtonCondition condition) {
        mType = condition;
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {
        Bundle bundle = (Bundle) payload;
        Trigger.TriggerType type = (Trigger.TriggerType) bundle.getSerializable("CAPTURE_TRIGGER");
        if (!Trigger.TriggerType.SHUTTER_BTN.equals(type)) {
            return false;
        }
        boolean timerPresent = getTimerDelay(bundle) != 0;
        // The setting value is cast to Integer and unboxed, so it must be a non-null Integer.
        int mode = (Integer) SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue();
        boolean validMode = 1 == mode
                || mode == 0;
        // Example: a shutter press with mode 1 and TIMER 0 passes SHUTTER_BUTTON_CAPTURE; with
        // TIMER 5 only SHUTTER_BUTTON_TIMER passes; with mode 2 both fail.
        switch (mType){
            case SHUTTER_BUTTON_CAPTURE:
                return validMode && !timerPresent;
            case SHUTTER_BUTTON_TIMER:
                return validMode && timerPresent;
        }
        return false;
    }

    private int getTimerDelay(Bundle bundle) {
        return bundle.getInt("TIMER", 0);
    }

    public enum ShutterButtonCondition {
        SHUTTER_BUTTON_CAPTURE,
        SHUTTER_BUTTON_TIMER,
    }
}
