/*
 * Fills the CAMERA_SWITCHED event with the new facing, the time elapsed since the SWITCHTIME stamp
 * and a trigger label. It then removes both session keys, so AnalyticsHelper.handleIdle stops
 * logging switches until a new SWITCHTIME is stored.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

import java.util.HashMap;

/**
 * Class that ties CameraSwitchEvent to session values persisted in the Bundle
 */
public class CameraSwitchEvent extends LogEvent {
    static final String BACKTOFRONT = "BACKTOFRONT";
    static final String SWITCHTIME = "SWITCHTIME";
    static final String SWITCHTYPE = "SWITCHTRIGGER";
    /**
     * Only the TOUCH ordinal is mapped, so any other stored trigger ordinal yields a null label.
     */
    private static HashMap<Integer,String> sSwitchTypeMap = new HashMap<>();
    static {
        sSwitchTypeMap.put(Trigger.SwitchType.TOUCH.ordinal(), "TOUCH");
    }

    private static final String EVENT_VERSION = "1.3";

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.CAMERA_SWITCHED;
    }

    @Override
    void addData(Bundle session, Bundle eventData, Object context) {
        eventData.putString(BACKTOFRONT, getFacing());
        // For example, a stamp of 10000 ms read at an elapsedRealtime of 10450 gives 450.
        eventData.putLong(SWITCHTIME, SystemClock.elapsedRealtime() - session.getLong(SWITCHTIME));
        eventData.putString(SWITCHTYPE, sSwitchTypeMap.get(session.getInt(SWITCHTYPE, Trigger
                .SwitchType.TOUCH.ordinal())));
        session.remove(SWITCHTYPE);
        session.remove(SWITCHTIME);
    }

    private static String getFacing() {
        Integer cameraFacing = SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();
        // CAMERA_FACING 0 yields "true" for BACKTOFRONT, and any other value yields "false".
        return cameraFacing == 0 ? "true" : "false";
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }
}
