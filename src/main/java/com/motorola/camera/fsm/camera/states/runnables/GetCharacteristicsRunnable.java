/*
 * Makes sure camera characteristics are loaded before the state machine moves on. If
 * SettingsManager already lists camera ids, completion is signalled at once; otherwise
 * CameraService is queried, and its callback either hands the map to SettingsManager and sends
 * GET_CHARACTERISTICS_COMPLETE, or sends ERROR with the current state.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraCharacteristics;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.GetCharacteristicsListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

import java.util.Map;

public class GetCharacteristicsRunnable extends CameraRunnable implements
        GetCharacteristicsListener {

    public static final String TAG = GetCharacteristicsRunnable.class.getCanonicalName();

    @Override
    public void run(StateKey aStateKey, FsmContext aFsmContext, Object aObject) {
        super.run(aStateKey, aFsmContext, aObject);
        // The service query only happens while no camera ids are known.
        if (SettingsManager.getCameraIds().size() > 0) {
            aFsmContext.sendTrigger(new Trigger(Trigger.Event.GET_CHARACTERISTICS_COMPLETE));
        } else {
            CameraService.getCameraCharacteristics(this);
        }
    }

    @Override
    public void onComplete(Map<String, CameraCharacteristics> aResult) {
        if (processCharacteristics(aResult)) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.GET_CHARACTERISTICS_COMPLETE));
        } else {
            // A false result from processCharacteristics is reported the same way as a query
            // failure.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
        }
    }

    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    /**
     * Process given {@link CameraCharacteristics}
     *
     * @param aAllCharacteristics characteristics of all cameras, keyed by camera id
     * @return True if the characteristics are okay
     */
    protected boolean processCharacteristics(Map<String, CameraCharacteristics>
                                                     aAllCharacteristics) {
        SettingsManager.processCharacteristics(aAllCharacteristics);
        // Always true here, so ERROR arises from onError unless a subclass overrides this to
        // reject the map.
        return true;
    }

}
