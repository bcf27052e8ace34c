/*
 * Operations that a component holding the controller can call: state-listener registration,
 * activity and permission requests, the licenses dialog, and sending triggers to the state
 * machine.
 */
package com.motorola.camera;

import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.Trigger;

public interface EventListener {
    void registerStateChangeListener(StateChangeListener listener);
    void registerStateChangeListener(StateChangeListener[] listener);
    void unregisterStateChangeListener(StateChangeListener listener);
    void unregisterStateChangeListener(StateChangeListener[] listener);

    void startActivity(Util.ActivityLaunchRequestInfo launchRequestInfo);
    void checkPermission(int requestCode);

    void displayLicensesDialog();

    /**
     * Returns the FSM's handling result.
     */
    boolean dispatchEvent(Trigger trigger);
}
