/*
 * Builds the event logged when the user leaves the app. addData reads values gathered in
 * currentData during the session and picks an exit type: ERROR whenever an error type was stored,
 * MISC when none was set. It computes time spent in the app from a stored start timestamp, then
 * records each attribute into event under its check-in key.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.LongAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

/**
 * Event that is logged whenever the user exits the app
 * User can exit the app in a variety of ways
 */
public class UserExitAppEvent extends LogEvent {

    private static final String EVENT_VERSION = "2.7";

    /*
     * Possible Exit types - typically associated with the event that caused the app to be exited
     */
    public enum ExitType {
        MISC("MISC"),
        BACK("BACK"),
        GALLERY("GALRY"),
        FOLIO("FOLIO"),
        POWER("POWER"),
        TIMEDOUT("TMOUT"),
        USER_REQ("UREQ"),
        ERROR("ERR");

        private String mCheckinName;

        private ExitType(String name) {
            mCheckinName = name;
        }

        @Override
        public String toString() {
            return mCheckinName;
        }
    }

    static final String NOTFOUND = "NOTFOUND";

    /**
     * Defaults to MISC's check-in name "MISC". Each attribute below pairs a check-in key with a
     * default, which is null for the error fields.
     */
    public static final iAttribute<String> EXITTYPE = new StringAttribute("EXITTYP", ExitType.MISC.toString());
    static final iAttribute<Long> APP_TIME = new LongAttribute("APPTIME");
    static final iAttribute<Integer> SECURE_PHOTO_ROLL = new IntegerAttribute("SECUREGALLERY", 0);
    static final iAttribute<String> ERROR_TYPE = new StringAttribute("ERRTYP", null);
    static final iAttribute<String> CAMERA_PROCESS_NAME = new StringAttribute("ERRPRCSS", null);
    static final iAttribute<String> CAMERA_PROCESS_VERSION = new StringAttribute("ERRPRCSSVER", null);
    static final iAttribute<Integer> OUTSTANDING_QUEUE_SIZE = new IntegerAttribute("OUTQSIZE", 0);
    static final iAttribute<Long> GALLERY_SWIPE_TO_CLOSE = new LongAttribute("CAP2GAL", 0L);
    static final iAttribute<Integer> PROBE = new IntegerAttribute("PROBE", 0);
    static final iAttribute<Integer> SETTINGS_OPENED = new IntegerAttribute("SETTINGSLAUNCH", 0);
    static final iAttribute<Integer> ZOOM_SCROLL = new IntegerAttribute("SCROLLZOOM", 0);
    static final iAttribute<Integer> ZOOM_PINCH = new IntegerAttribute("PINCHZOOM", 0);
    static final iAttribute<Integer> CAPTURED_PICS = new IntegerAttribute("NUMPIC", 0);
    static final iAttribute<Integer> HELP_ACCESSED = new IntegerAttribute("HELP_ACCESSED", 0);
    static final iAttribute<Integer> CAPTURED_VIDS = new IntegerAttribute("NUMVID", 0);

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.USER_EXITED_APP;
    }

    @Override
    void addData(Bundle currentData, Bundle event, Object data) {
        // currentData holds the ExitType enum itself as a Serializable under the EXITTYP key, not
        // its check-in string; a missing entry gives null, which is later reported as MISC.
        ExitType exitType = (ExitType)currentData.getSerializable(EXITTYPE.name());

        // Any stored error type overrides whatever exit type was set.
        if (currentData.containsKey(ERROR_TYPE.name())) {
            exitType = ExitType.ERROR;
        }
        // APPTIME is the current elapsedRealtime minus the stored start on the same clock; for
        // example, start 10000 and now 70000 give 60000 ms. If no start is stored, 0 is used, so
        // the value becomes the time since boot.
        APP_TIME.record(event,
                SystemClock.elapsedRealtime() - currentData.getLong(APP_TIME.name(), 0));
        CAMERA_PROCESS_NAME.record(event, currentData);
        CAMERA_PROCESS_VERSION.record(event, currentData);
        GALLERY_SWIPE_TO_CLOSE.record(event, currentData);
        CAPTURED_PICS.record(event, currentData);
        CAPTURED_VIDS.record(event, currentData);
        ERROR_TYPE.record(event, currentData);
        // Passes the resolved string rather than currentData, so the ERROR override and the MISC
        // fallback take effect.
        EXITTYPE.record(event, exitType == null ? ExitType.MISC.toString() : exitType.toString());
        HELP_ACCESSED.record(event, currentData);
        OUTSTANDING_QUEUE_SIZE.record(event, currentData);
        PROBE.record(event, currentData);
        SECURE_PHOTO_ROLL.record(event, currentData);
        SETTINGS_OPENED.record(event, currentData);
        ZOOM_PINCH.record(event, currentData);
        ZOOM_SCROLL.record(event, currentData);
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }
}
