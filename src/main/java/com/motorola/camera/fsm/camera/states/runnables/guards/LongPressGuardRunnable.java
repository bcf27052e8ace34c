/*
 * Long-press guard that passes when the payload's LONG_PRESS flag is set and either the
 * CAPTURE_TRIGGER is the shutter button, or the CAPTURE_ACTION setting is 0 and the trigger is not
 * a touch or is a touch inside the allowed border.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

/**
 * Checks if conditions are met for a long press
 */
public class LongPressGuardRunnable extends TapGuardTransitionRunnable {

    @Override
    public boolean canTransition(FsmContext context, Object payload) {
        Bundle bundle = (Bundle) payload;
        boolean captureMode = ((Integer) SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue())
                .intValue() == 0;
        boolean longPressEvent = bundle.getBoolean("LONG_PRESS", false);
        // Example: a long-press touch at a disallowed point with capture action 0 fails, while the
        // same press from a non-touch trigger passes, and a shutter long press passes whatever the
        // setting.
        return (isShutterButtonTrigger(bundle) && longPressEvent)
                || (longPressEvent && captureMode && (tapAllowed(bundle) || !isTouchTrigger(bundle)));
    }

    private boolean isTouchTrigger(Bundle bundle) {
        Trigger.TriggerType type = (Trigger.TriggerType) bundle.getSerializable("CAPTURE_TRIGGER");
        return Trigger.TriggerType.TOUCH == type;
    }

    private boolean isShutterButtonTrigger(Bundle bundle) {
        Trigger.TriggerType type = (Trigger.TriggerType) bundle.getSerializable("CAPTURE_TRIGGER");
        return Trigger.TriggerType.SHUTTER_BTN == type;
    }
}
