package com.motorola.camera.analytics;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.analytics.Attributes.BooleanAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

import java.util.UUID;

/**
 * Class that ties CamReadyEvent to session values persisted in the Bundle
 */
public class CameraReadyEvent extends LogEvent {
    static final String ISCOLDSTART = "COLD";
    static final String STARTUP = "STARTUP";
    static final String LAUNCHEDBY = "LAUNCHEDBY";
    static final String FOLIO = "FOLIO";
    static final String QLNCH = "QLNCH";
    @Deprecated
    static final String QLAUNCHTIME = "QLAUNCHTIME";
    static final String EVTTME = "evttme";
    private static final String LAUNCHED_FROM_APP_TRAY = "TRAY";
    private static final String CAMVER = "CAMVER";
    static final iAttribute<Boolean> SECURE_MODE = new BooleanAttribute("SECUREMODE", false);
    static final iAttribute<String> MODMODEL = new StringAttribute("MODMODEL", null);

    static final String EVENT_VERSION = "2.1";

    private static final String CALIBRATION_BUILD_STRING = "com.motorola.camera.calibration_build";
    protected static final String LAST_CALIBRATION_TIME_REAR
            = "com.motorola.camera.calibration_time_rear";
    protected static final String LAST_CALIBRATION_TIME_FRONT
            = "com.motorola.camera.calibration_time_front";
    /**
     * Seconds, not milliseconds: 60 * 60 * 24 * 15 = 1,296,000, matching the seconds stored by the
     * calibration methods.
     */
    private static final long CALIBRATION_CHECKIN_TIME = 60 * 60 * 24 * 15L; // 15 days
    private static final String USECASE = "USECASE";

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.CAMERA_READY;
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }

    @Override
    void addData(Bundle session, Bundle eventData, Object context) {
        // STARTUP holds a start timestamp on entry and is overwritten with the elapsed duration;
        // for example 1000 ms to 1750 ms stores 750.
        long timeToStart = SystemClock.elapsedRealtime() - session.getLong(STARTUP);
        session.putLong("SEQID", UUID.randomUUID().getLeastSignificantBits());
        session.putLong(STARTUP, timeToStart);
        session.putString("LNCH", LAUNCHED_FROM_APP_TRAY);
        session.putString(USECASE, "CameraAR");
        setCalibrationIfRequired(session);

        KeyguardManager keyguardManager = (KeyguardManager) ARselfieApp.getInstance().
                getSystemService(Context.KEYGUARD_SERVICE);
        boolean secureModeEnabled = keyguardManager.inKeyguardRestrictedInputMode();

        eventData.putInt(CAMVER, 1);
        eventData.putString(USECASE, "CameraAR");
        eventData.putLong(STARTUP, session.getLong(STARTUP));
        eventData.putLong(EVTTME, session.getLong(EVTTME));
        eventData.putString("LNCH", session.getString("LNCH"));
        // A missing cold-start flag reads as true, and it is set false below, so only the first
        // ready event in a session reports a cold start.
        eventData.putBoolean(ISCOLDSTART, session.getBoolean(ISCOLDSTART, true));
        eventData.putString(LAUNCHEDBY, session.getString(LAUNCHEDBY, "INITIALIZED"));
        // Sending folio state
        String folioState = session.getBoolean(AnalyticsHelper.FOLIO_STATUS, false) ?
                AnalyticsHelper.FOLIO_CLOSE : AnalyticsHelper.FOLIO_OPEN;
        eventData.putString(FOLIO, folioState);
        SECURE_MODE.record(eventData, secureModeEnabled);
        session.putBoolean(ISCOLDSTART, false);
        // Removing STARTUP makes photo idle log camera ready only once until a new start time is
        // stored.
        session.remove(STARTUP);
    }

    /**
     * This function is called to check if the current build matches the build the calibration
     * was determined for.  If the calibration is existing but is for another build it is reset.
     * @param session The preferred Session Variables used by the analytics engine
     */
    public static void setCalibrationIfRequired(Bundle session) {
        SharedPreferences sharedPreferences = ARselfieApp.getInstance().getPreferences();
        boolean calibrateRear = false;
        boolean calibrateFront = false;
        // Get the last build fingerprint used for calibration
        String buildString
                = (sharedPreferences != null)
                ? sharedPreferences.getString(CALIBRATION_BUILD_STRING, "")
                : "";
        // Compare the last build fingerprint used for calibration to this build
        if (!Build.FINGERPRINT.equals(buildString)) {
            // if not equal clear the last calibration time
            // so that the camera will be set to calibrate again
            clearCalibration();
        }
        if (sharedPreferences != null) {
            // Stored times are in seconds since the epoch, so both sides of the comparison use
            // seconds.
            long now = System.currentTimeMillis() / 1000;
            // Get Calibration times stored in Preferences
            long rearCalibrationTime = sharedPreferences.getLong(LAST_CALIBRATION_TIME_REAR, 0);
            long frontCalibrationTime = sharedPreferences.getLong(LAST_CALIBRATION_TIME_FRONT, 0);
            // Check calibration times against current time
            calibrateRear = ((now - rearCalibrationTime) > CALIBRATION_CHECKIN_TIME);
            calibrateFront = ((now - frontCalibrationTime) > CALIBRATION_CHECKIN_TIME);
        }
        // If the times don't match then set Calibrating times in the session
        if (calibrateRear) {
            session.putBoolean("REARCALIBRATION", true);
        }
        if (calibrateFront) {
            session.putBoolean("FRONTCALIBRATION", true);
        }
    }

    /**
     * This function is called when a new software build is installed to reset
     * the internal calibration checkin times. This should clear all cameras
     * regardless of whether or not they are used.
     */
    public static void clearCalibration() {
        SharedPreferences sharedPreferences = ARselfieApp.getInstance().getPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CALIBRATION_BUILD_STRING, Build.FINGERPRINT);
            editor.putLong(LAST_CALIBRATION_TIME_REAR, 0);
            editor.putLong(LAST_CALIBRATION_TIME_FRONT, 0);
            editor.apply();
        }
    }

    /**
     * This function is called when a camera successfully calibrates so that the session
     * can make a note to report the camera calibration for this device only once.
     * @param cameraCalibrationParameter String key that reflects which camera to note calibration.
     */
    public static void clearCameraCalibration(String cameraCalibrationParameter) {
        // The key names which camera's time is stamped; callers pass the rear or front calibration
        // key.
        SharedPreferences sharedPreferences = ARselfieApp.getInstance().getPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            long now = System.currentTimeMillis() / 1000;
            editor.putLong(cameraCalibrationParameter, now);
            editor.apply();
        }
    }
}
