/*
 * Base for analytics events, where a subclass supplies its event type, version and payload, and
 * logEvent assembles and forwards the record. logEvent builds a fresh Bundle, lets addData copy
 * what it needs from the incoming data, then appends the sequence id and app version before
 * passing everything to AnalyticsService.logEvent. The remaining members are shared string keys
 * and values that subclasses put into those bundles, plus a helper that maps a ShotType to a
 * capture-mode string.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

/**
 * This is the abstract class that represents an actual log event. It is extended
 * to handle specific events.
 *
 * It basically holds constants used to enumerate constant strings used for representing
 * quantities and statuses consumable by any analytics software.
 */
public abstract class LogEvent {

    /**
     * Evaluated per instance from the runtime class, so each subclass logs under its own simple
     * name.
     */
    protected final String TAG = this.getClass().getSimpleName();

    static final String LAUNCHTYPE = "LNCH";

    static final String INITIALIZED = "INITIALIZED";
    static final String REARCALIBRATION = "REARCALIBRATION";
    static final String FRONTCALIBRATION = "FRONTCALIBRATION";
    static final String AUTO = "AUTO";

    static final String CAPTURE_MODE_TYPE_SINGLESHOT = "SINGLESHOT";
    static final String CAPTURE_MODE_TYPE_UHD = "UHD";
    static final String CAPTURE_MODE_TYPE_MULTISHOT = "MULTISHOT";
    static final String CAPTURE_MODE_TYPE_PANORAMA = "PANORAMA";
    static final String CAPTURE_MODE_TYPE_HDR = "HDR";
    static final String CAPTURE_MODE_TYPE_SLOW_MOTION = "SLOW_MOTION";
    static final String CAPTURE_MODE_TYPE_CAMCORDER = "CAMCORDER";
    static final String CAPTURE_MODE_TYPE_DIS = "DIS";

    /**
     * Pairs the key "FRNTCAM" with "false", the same string as LENS_FACING_REAR.
     */
    static final iAttribute<String> CAMERA_USED = new StringAttribute("FRNTCAM", "false");

    static final String USECASE = "USECASE";
    static final String MODE = "MODE";

    static final String APKVER = "APKVER";
    static final String SEQID = "SEQID";
    static final String SHOTSEQUENCEID = "SHOTSEQID";


    static final String CAMERA = "CameraAR";
    static final String CAMCORDER = "Camcorder";
    static final String SPLIT = ",";
    static final String SPACE = " ";
    static final String NOSPACE = "";
    static final String NOT_SUPPORTED = "NS";
    static final String NOT_FOUND = "NF";

    static final String LENS_FACING_FRONT = "true";
    static final String LENS_FACING_REAR = "false";

    static final String LENS_FACING_EXT = "ext";

    static final String NONE = "NONE";
    static final String SWITCH_F2EXT = "f2ext";
    static final String SWITCH_EXT2F = "ext2f";

    /**
     * We are currently only reporting one point of lat lng.
     */
    static final String DEFAULT_POINT = "0.0,0.0";
    static final String ZERO_DOT_ZERO = "0.0";

    public @interface LENS_FACING {}

    /**
     * data is the caller's input and logBundle the output being built, while extra carries
     * event-specific context whose type each subclass decides.
     */
    abstract void addData(Bundle data, Bundle logBundle, Object extra);

    abstract String getEventVersion();

    abstract AnalyticsService.EventType getEventType();

    void logEvent(AnalyticsService analyticsService, Bundle data, Object extra) {
        Bundle logBundle = new Bundle();
        // addData runs first, so the SEQID and APKVER puts that follow overwrite any same-named
        // keys a subclass added, and Bundle.getLong yields 0 when data holds no SEQID.
        addData(data, logBundle, extra);

        //Add Sequence Id
        logBundle.putLong(SEQID, data.getLong(SEQID));
        //Add APK version in every event.
        logBundle.putInt(APKVER, ARselfieApp.getInstance().getAppVersion());

        analyticsService.logEvent(getEventType(), getEventVersion(), logBundle);
    }

    static String getCaptureMode(ShotType shotType) {
        // A null shotType throws NullPointerException at this switch.
        switch (shotType) {
        case VIDEO:
            return CAPTURE_MODE_TYPE_CAMCORDER;
        case SINGLE:
            return CAPTURE_MODE_TYPE_SINGLESHOT;
        default:
            // Recurses once with SINGLE, so any shot type other than VIDEO or SINGLE reports
            // "SINGLESHOT".
            ShotType defaultShotType = ShotType.SINGLE;
            return getCaptureMode(defaultShotType); // use default single shot
        }
    }
}
