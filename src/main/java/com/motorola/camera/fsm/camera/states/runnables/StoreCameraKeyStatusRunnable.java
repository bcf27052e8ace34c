/*
 * Records whether the focus or camera hardware key is currently held, using the KeyEvent stored
 * under "KEY_EVENT" in the event bundle.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;
import android.view.KeyEvent;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * This runnable stores the camera and focus key down status
 */
public class StoreCameraKeyStatusRunnable extends CameraRunnable {

    private FsmContext.BundleType mBundleType;

    public StoreCameraKeyStatusRunnable(FsmContext.BundleType type) {
        mBundleType = type;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsm, Object data) {
        super.run(stateKey, fsm, data);
        Bundle bundle = (Bundle) data;
        KeyEvent event = bundle.getParcelable("KEY_EVENT");
        // A bundle without a key event leaves the stored flags unchanged.
        if (event == null)
            return;

        // Each flag is true only for ACTION_DOWN, so any other action, such as ACTION_UP, writes
        // false. Key codes other than focus and camera are ignored.
        if (event.getKeyCode() == KeyEvent.KEYCODE_FOCUS) {
            fsm.getBundle(mBundleType).putBoolean("FOCUS_KEY_PRESSED",
                    (event.getAction() == KeyEvent.ACTION_DOWN));
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            fsm.getBundle(mBundleType).putBoolean("CAMERA_KEY_PRESSED",
                    (event.getAction() == KeyEvent.ACTION_DOWN));
        }
    }
}
