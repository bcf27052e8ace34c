/*
 * Guard for hardware key events that reads the KeyEvent under KEY_EVENT and the TIMER delay from
 * the payload Bundle, rejects keys outside its key-code list, then tests the event's action or
 * long-press flag against the chosen KeyCondition. The timer only matters for the ON_UP_NOT_TIMER
 * and ON_UP_TIMER cases.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;
import android.view.KeyEvent;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

import java.util.Arrays;

/**
 * Guard runnable for hardware key presses
 */
public class KeyGuardRunnable implements GuardedTransitionRunnable<FsmContext> {


    public static final Integer[] CAPTURE_KEYS = {
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_CAMERA,
    };

    private final Integer[] mKeyCodes;
    private final KeyCondition mKeyCondition;

    /**
     * Applies to headset hook, volume key down, volume key up and camera
     */
    public KeyGuardRunnable(KeyCondition condition) {
        // The one-argument constructor uses the static CAPTURE_KEYS array itself rather than a
        // copy.
        mKeyCodes = KeyGuardRunnable.CAPTURE_KEYS;
        mKeyCondition = condition;
    }

    public KeyGuardRunnable(Integer[] keycodes, KeyCondition condition) {
        mKeyCodes = keycodes;
        mKeyCondition = condition;
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {

        Bundle bundle = (Bundle) payload;
        boolean timerPresent = getTimerDelay(bundle) != 0;
        // A null key-code list accepts any key, and a missing event skips the key check but then
        // fails every condition, since keyUp, keyDown and keyLongPress are all false.
        KeyEvent event = bundle.getParcelable("KEY_EVENT");
        // short circuit if incorrect key code
        if (mKeyCodes != null && event != null
                && !Arrays.asList(mKeyCodes).contains(event.getKeyCode())) {
            return false;
        }
        boolean keyUp = event != null && KeyEvent.ACTION_UP == event.getAction();
        boolean keyDown = event != null && event.getAction() == KeyEvent.ACTION_DOWN;
        boolean keyLongPress = event != null && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS)
                == KeyEvent.FLAG_LONG_PRESS;
        // Example: VOLUME_UP with ACTION_UP and TIMER 3 passes ON_UP and ON_UP_TIMER but fails
        // ON_UP_NOT_TIMER and ON_DOWN.
        switch (mKeyCondition){
            case ON_UP:
                return keyUp;
            case ON_UP_NOT_TIMER:
                return !timerPresent && keyUp;
            case ON_UP_TIMER:
                return timerPresent && keyUp;
            case ON_DOWN:
                return keyDown;
            case LONG_PRESS:
                return keyLongPress;
        }
        return false;
    }

    private int getTimerDelay(Bundle bundle) {
        return bundle.getInt("TIMER", 0);
    }

    public enum KeyCondition {
        ON_DOWN,
        ON_UP_NOT_TIMER,
        ON_UP_TIMER,
        LONG_PRESS,
        ON_UP
    }
}
