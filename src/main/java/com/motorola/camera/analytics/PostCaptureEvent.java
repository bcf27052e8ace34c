/*
 * Builds the key-value payload for post-capture analytics events (version "3.7", type
 * POST_CAPTURE) from one captured media item. addData reads the capture record's setting map and
 * metadata bundle and writes typed values into the outgoing data bundle, either directly under the
 * string keys or through the typed attribute objects. It then hands the bundle to the subclass's
 * postProcessData and calls processLostCaptures last. Small private helpers turn raw record values
 * into the strings and numbers that are stored, such as the trigger label, tap location and
 * preview dimensions.
 */
package com.motorola.camera.analytics;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.Attributes.DoubleAttribute;
import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.LongAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.makernotes.MotMakerNotesParser;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses must implement postProcessData and may override getCapturedResolution; everything
 * else in the payload is filled here before the subclass hook runs.
 */
public abstract class PostCaptureEvent extends LogEvent {
    protected static final String MOD = "MOD";
    private static final String EVENT_VERSION = "3.7";
    private static final int FILE_FORMAT_JPEG = 0;
    protected static final int LOST_CAPTURE = 1;
    protected static final String PORTRAIT = "PORT";
    protected static final String LANDSCAPE = "LAND";
    protected static final String ZERO_COMMA_ZERO = "0,0";
    protected static final String UNKNOWN = "UNKNOWN";
    protected static final String ZERO = "0";
    protected static final String ONE_HUNDRED_EIGHT = "180";
    protected static final int LOST_HDR_IMAGE = 2;
    protected static final int BEAUTY_AUTO = -1;
    protected static final String CAPTURE = "capture";
    /**
     * Static map from integer codes to short white-balance labels, filled once by the static block
     * below.
     */
    protected static final HashMap<Integer, String> WB_VALUES = new HashMap<Integer, String>();

    static {
        WB_VALUES.put(1, "AUTO");
        WB_VALUES.put(6, "CLDY");
        WB_VALUES.put(5, "DYLT");
        WB_VALUES.put(3, "FLRS");
        WB_VALUES.put(2, "INCD");
    }

    static final String FRONTCAMERASUPPORT = "FRNTSPRT";

    /**
     * Typed attributes: each is built with the bundle key it writes under, and most also take a
     * second value. addData stores values through record(data, value) instead of a Bundle put
     * call.
     */
    static final iAttribute<String> CAPTURETRIGGER =
            new StringAttribute("CAPTURETRIGGER", "SHTRBTN");
    static final iAttribute<Integer> PROMODE = new IntegerAttribute("PROMD", 0);
    static final iAttribute<Long> PHTOSLD = new LongAttribute("PHTOSLD", 0L);
    static final iAttribute<Integer> BEAUTY = new IntegerAttribute("BEAUTY", 0);
    static final iAttribute<String> SENSOR =
            new StringAttribute("SENSOR", "UNKNOWN");
    static final iAttribute<Integer> FILE_FORMAT =
            new IntegerAttribute("FILEFORMAT", 0);
    static final iAttribute<String> RESOLUTION =
            new StringAttribute("RESOLN");
    static final iAttribute<Long> VIDEO_FPS = new LongAttribute("FPS", 30L);
    static final iAttribute<Double> EXPOSURE = new DoubleAttribute("XPSR", 0.0);
    static final iAttribute<Double> EXPOSURETIME =
            new DoubleAttribute("XPSRTIME", -1.0);
    static final iAttribute<Integer> ISOSPEED = new IntegerAttribute("ISOSPEED", -1);
    static final iAttribute<String> WHITEBALANCE =
            new StringAttribute("WHTBLNC", "AUTO");
    static final iAttribute<Integer> MANUALFOCUS = new IntegerAttribute("MANFOCUS", -1);
    static final iAttribute<String> MASKID = new StringAttribute("MASKID", "NONE");

    /**
     * Plain bundle keys; addData and processLostCaptures write some of them directly with the
     * typed Bundle put methods.
     */
    static final String FOLIO = "FOLIO";
    static final String LIGHTSOURCE = "LGHTSRC";
    static final String FOCUSFAILURE = "FOCFAIL";
    static final String CAFFAILURE = "CAFFAIL";
    static final String ROLLOFFENABLED = "ROLLOFF";
    static final String MORPHONOISEENABLED = "MORPHNOISENBLD";
    static final String WNRENABLED = "WNRENBLD";
    static final String FACEDETECTENABLED = "FACEDET";
    static final String PANFAILURE = "PANFAIL";
    static final String PANCANCELLED = "PANCANCEL";
    static final String PANSAVETIME = "PANSAVETIME";
    static final String FLASHFIREDONAUTO = "FLASHFIRED";
    static final String FLASHMODE =  "FLASHMODE";
    static final String VOLKEYUSED = "VOLKEYUSED";
    static final String VOLUMEKEYFUNCTION = "VOLKEY";
    static final String FRONTCAMERAUSED = "FRNTCAM";
    static final String NUMBEROFFACESDETECTED = "NUMFACEDET";
    static final String AUTOFOCUSAREASUPPORT = "AUTOFOCAREASPRT";
    static final String WNRPROCESSINGTIME =  "WNRPRCSSTME";
    static final String ZOOM = "ZOOM";
    static final String TIMETOFOCUS =  "FOCTIME";
    static final String CAFSUPPORT = "CAFSPRT";
    static final String TIMETOSHUTTERCALLBACK = "ZSLTIME";
    static final String NUMOFPICSINBURSTMODE = "BURSTMODEPICS";
    static final String SHUTTERTONE = "SHTRTONE";
    static final String FOCUSLENGTH =  "FOCLNGTH";
    static final String TIMEOFPIC =  "TIMEOFPIC";
    static final String TAPLOCATION = "TAPLOCATION";
    static final String DIMENSION = "TAPDIMENSION";
    static final String TOUCH_DURATION = "TOUCHTME";
    static final String TIMERVAL =  "TIMERVAL";
    static final String VIDEODURATION =  "VIDLNGTH";
    static final String PAUSECOUNT =  "PAUSCNT";
    static final String PAUSEDURATION =  "PAUSDUR";
    static final String CIEOTP = "CIEOTP";
    static final String CALSTATUS = "CAL";
    static final String CALIBERATIONVERSION = "CALVER";
    static final String AWBOTP = "AWBOTP";
    static final String FOCUSCALIBERATION = "FOCCAL";
    static final String LOSTCAP = "LOSTCAP";
    static final String SCENEMODE =  "SCNMODE";
    static final String GEOTAGON = "GTAG";
    static final String COLORENABLED = "COLOR";
    static final String NUMOFVIDEOSNAPSHOTS = "VIDEOSNAPSHOTS";
    static final String HDR_PREFERENCE = "HDRMODE";
    static final String HDRAUTOGHOSTDECISION = "HDRAUTOGHSTDEC";
    static final String HDRAUTOYHISTOGRAMGROUP = "HDRAUTOYHSTGRMGRP";
    static final String HDRDYNRANGEDECISION = "HDRDYNRANGEDEC";
    static final String HDRPOSTPROCMODE = "HDRPOSTPROCMODE";
    static final String HDRLUXINDEX = "HDRLUXINDX";
    static final String HDRMERGETIME = "HDRMERGETIME";
    static final String HDRMERGESTATUS = "HDRMRGSTATUS";
    static final String TIMETOSAVE = "SVTIME";
    static final String MANUFACTUREDATE = "MANFCTDATE";
    static final String MANUFACTUREID = "MANFCTID";
    static final String JUSTSHOOTSTOPPED = "JSSTOP";
    static final String JUSTSHOOTTRIGGER = "JSTRIG";
    static final String JSBEST = "JSBEST";
    static final String JSDELTA = "JSDELTA";
    static final String JSVIDEO = "JSVIDEO";
    static final String JSSHOTTYPE = "JSSHOTTYP";
    static final String MEDIANAME = "MEDIANAME";
    static final String SUBJECTDISTANCE = "SUBJECTDISTANCE";

    @Override
    void addData(Bundle inMetaData, Bundle data, Object inMedia) {
        // The cast assumes every post-capture event receives CapturedMediaData; any other object
        // fails here with a ClassCastException before anything is written.
        CapturedMediaData media = (CapturedMediaData) inMedia;
        CaptureRecord captureRecord = media.getCaptureRecord();
        // Map from setting name to its string value; a missing setting reads as null.
        Map<String, String> settings = captureRecord.mSettingValues;

        data.putString("USECASE", inMetaData.getString("USECASE"));
        // Boolean.valueOf turns a missing or non-"true" setting into false, so GTAG is false
        // unless the stored string is "true" in any letter case.
        data.putBoolean(GEOTAGON, Boolean
                .valueOf(settings.get(SettingsManager.GEO_LOCATION_ENABLE.mName)));
        data.putString(VOLUMEKEYFUNCTION, CAPTURE);
        // Falls back to NOT_SUPPORTED, inherited from LogEvent, when the record holds no flash
        // setting.
        data.putString(FLASHMODE,
                settings.get(SettingsManager.FLASH.mName) == null ? NOT_SUPPORTED :
                        settings.get(SettingsManager.FLASH.mName));
        data.putInt(ZOOM, getZoomValue(captureRecord));
        data.putLong(TIMETOFOCUS,
                captureRecord.mMetaData.getLong("FOCUS_TIME", 0L));
        // Defaults to true, so a record without focus metadata reports no failure; the same flag
        // drives both FOCFAIL and CAFFAIL.
        boolean focusSuccess = captureRecord.mMetaData.getBoolean("FOCUS_SUCCESS", true);
        data.putBoolean(FOCUSFAILURE, !focusSuccess);
        data.putBoolean(CAFFAILURE, !focusSuccess);
        data.putLong(TIMETOSHUTTERCALLBACK,
                captureRecord.mMetaData.getLong("SHUTTER_CB_TIME", 0L));
        data.putBoolean(SHUTTERTONE, Boolean
                .valueOf(settings.get(SettingsManager.SHUTTER_TONE.mName)));
        // getCaptureTrigger can return null in non-debug builds; "VOL".equals(null) is false, so
        // VOLKEYUSED is then false.
        data.putBoolean(VOLKEYUSED,
                "VOL".equals(getCaptureTrigger(captureRecord)));
        data.putString(FRONTCAMERAUSED, whichCamera(captureRecord));
        data.putBoolean(FACEDETECTENABLED,
                Boolean.valueOf(settings.get(SettingsManager.FACE_UI.mName)));
        // Stores local hour and minute as four digits, e.g. 9:05 gives "0905".
        data.putString(TIMEOFPIC, getPicTimeString());
        data.putString(FOCUSLENGTH, "INITIALIZED");
        // The touch location is read as a PointF parcelable; if it is absent, getTapLocation
        // writes "0,0".
        data.putString(TAPLOCATION, getTapLocation((PointF)
                captureRecord.mMetaData.getParcelable("TOUCH_LOCATION")));
        data.putLong(TOUCH_DURATION, captureRecord.mMetaData.getLong("TOUCH_DURATION", 0L));
        // A preview size such as "1920x1080" is stored as "1080,1920".
        data.putString(DIMENSION, getTapDimension(settings.get(SettingsManager.PREVIEW_SIZE.mName)));
        data.putLong("SHOTSEQID", captureRecord.mSessionId);
        // MEDIANAME is written only when the application instance's user check passes; with no
        // stored URI the placeholder "INITIALIZED" is used instead of a path.
        if (ARselfieApp.getInstance().isUserAMotorolan()) {
            data.putString(MEDIANAME, media.getStoredUri() != null ?
                    Storage.getPath(media.getStoredUri()) : "INITIALIZED");
        }
        // Front-camera support means only that SettingsManager returns a non-null front camera id.
        data.putBoolean(FRONTCAMERASUPPORT, SettingsManager.getFrontCamera() != null);
        data.putBoolean(AUTOFOCUSAREASUPPORT,
                captureRecord.mMetaData.getBoolean("FOCUS_AREAS_SUPPORTED", false));
        data.putBoolean(CAFSUPPORT,
                captureRecord.mMetaData.getBoolean("CAF_SUPPORTED", false));
        data.putString("MODE", getCaptureMode(media.getShotType()));
        // The trigger is computed a second time here, so in debug builds a bad trigger throws at
        // the VOLKEYUSED line above, before this point is reached.
        CAPTURETRIGGER.record(data, getCaptureTrigger(captureRecord));
        data.putInt(HDRLUXINDEX, getLuxValue(media));
        // PROMD is recorded as 0 for every capture handled here.
        PROMODE.record(data, 0);
        PHTOSLD.record(data, captureRecord.mMetaData.getLong("PHOTO_SOLID_TIME", 0L));
        FILE_FORMAT.record(data, getMappedFileFormat(settings));
        RESOLUTION.record(data, getCapturedResolution(captureRecord));
        SENSOR.record(data, getSensorValues(media));

        MASKID.record(data, MotFaceMask.getMask().toString());

        // The subclass hook runs before processLostCaptures. Bundle puts replace earlier values,
        // so a LOSTCAP the subclass writes is overwritten whenever processLostCaptures writes one.
        postProcessData(inMetaData, data, media);
        processLostCaptures(inMetaData, data, media);
    }

    protected abstract void postProcessData(Bundle inMetaData, Bundle data, CapturedMediaData media);

    /**
     * Returns the picture-size setting string, or null if the record has none.
     */
    protected String getCapturedResolution(CaptureRecord captureRecord) {
        return captureRecord.mSettingValues.get(SettingsManager.PICTURE_SIZE.mName);
    }

    /**
     * Only single shots can produce a sensor name. The maker-note sensor tag has its spaces
     * removed and is split on commas, and the second entry is upper-cased; e.g. "abc, def" becomes
     * "abc,def" and then "DEF". A tag with one entry, an empty tag, missing maker notes and every
     * other shot type all give UNKNOWN.
     */
    private static String getSensorValues(CapturedMediaData media) {
        CaptureRecord captureRecord = media.getCaptureRecord();
        switch (captureRecord.mShotType) {

            case SINGLE: {
                // The cast relies on single shots being delivered as image media data.
                CapturedImageMediaData imageData = ((CapturedImageMediaData) media);
                MakerNotes makerNotes = imageData.getMakerNotes();
                if (makerNotes != null) {
                    String sensorInfo = makerNotes
                            .getTag(MotMakerNotesParser.Tags.TAG_CAL_SENSOR_NAME);
                    if (!TextUtils.isEmpty(sensorInfo)) {
                        String[] multiSensorInfo = sensorInfo.replace(" ", "").split(",");
                        if (multiSensorInfo.length > 1) {
                            return multiSensorInfo[1].toUpperCase(Locale.ENGLISH);
                        }
                    }
                }
                return UNKNOWN;
            }

            case VIDEO:
                return UNKNOWN;

            default:
                return UNKNOWN;
        }
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.POST_CAPTURE;
    }

    /**
     * Returns 0 whatever the media holds, so HDRLUXINDX is always 0.
     */
    private static int getLuxValue(CapturedMediaData media) {
        return 0;
    }

    /**
     * Locale.US keeps the zero-padded digits ASCII regardless of the device locale.
     */
    private static String getPicTimeString() {
        Time now = new Time();
        now.setToNow();
        return String.format(Locale.US, "%02d%02d", now.hour, now.minute);
    }

    /**
     * Maps the record's serialized trigger type to a short label. A missing trigger type, an
     * unlisted key code or an unlisted trigger type throws UnexpectedAnalyticDataException when
     * Util.DEBUG is set and returns null otherwise.
     */
    private String getCaptureTrigger(@NonNull CaptureRecord record) throws UnexpectedAnalyticDataException {
        Bundle metaData = record.mMetaData;
        Map<String, String> settings = record.mSettingValues;
        Trigger.TriggerType triggerType = (Trigger.TriggerType)metaData.getSerializable("CAPTURE_TRIGGER");
        if (triggerType == null) {
            if (Util.DEBUG) {
                throw new UnexpectedAnalyticDataException("trigger type is null");
            } else {
                return null;
            }
        }

        switch (triggerType) {
            case SHUTTER_BTN:
                return "SHTRBTN";

            case WEARABLE:
                return "WATCH";

            case MEDIA_CONTROL:
                return "AOV";

            case KEY:
                // Bundle.getInt returns 0 when KEY_CODE is absent, so a KEY trigger without a code
                // reaches the default branch. Every inner branch returns or throws, so control
                // never falls through to TOUCH.
                switch(metaData.getInt("KEY_CODE")) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return "VOL";
                    case KeyEvent.KEYCODE_CAMERA:
                    case KeyEvent.KEYCODE_FOCUS:
                        return "CAMKEY";
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        return "HDSET";
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        return "KPAD";
                    default:
                        if (Util.DEBUG) {
                            throw new UnexpectedAnalyticDataException("trigger key not supported: " +
                                    metaData.getInt("KEY_CODE"));
                        } else {
                            return null;
                        }
                }

            case TOUCH:
                return "TOUCH";

            default:
                if (Util.DEBUG) {
                    throw new UnexpectedAnalyticDataException("trigger type not supported: " +
                            triggerType.name());
                } else {
                    return null;
                }
        }
    }

    /**
     * Returns 0 without reading the record, so ZOOM is always 0.
     */
    private static int getZoomValue(CaptureRecord record) {
        return 0;
    }

    /**
     * Returns the JPEG code 0 whatever the settings hold.
     */
    private int getMappedFileFormat(Map<String, String> settings) throws UnexpectedAnalyticDataException {
        return FILE_FORMAT_JPEG;
    }

    /**
     * Joins the float coordinates with a comma, e.g. (12.5, 300.0) gives "12.5,300.0".
     */
    private static String getTapLocation(PointF tapLocation) {
        return tapLocation == null ? ZERO_COMMA_ZERO :
                String.valueOf(tapLocation.x) + "," + String.valueOf(tapLocation.y);
    }

    /**
     * Swaps the two parts of a "WxH" size string into "H,W", e.g. "640x480" gives "480,640". A
     * null string or any split that does not yield exactly two parts gives "NF", e.g. "640",
     * "1x2x3", or "640x", since split drops the trailing empty part.
     */
    private static String getTapDimension(String previewSize) {
        if (previewSize == null) {
            return "NF";
        }

        String[] xy = previewSize.split("x");
        if (xy.length == 2) {
            return xy[1] + "," + xy[0];
        } else {
            return "NF";
        }
    }

    /**
     * Acts only on single shots whose record exited before finishing; otherwise nothing is
     * written. If there is no image buffer, LOSTCAP is 1. If there is a buffer and maker notes
     * exist, LOSTCAP is 2 when the HDR merge status reads -1 (also the default passed for the
     * lookup) and the merge time reads 0. Any other case leaves LOSTCAP unset.
     */
    private static void processLostCaptures(Bundle inMetaData, Bundle data, CapturedMediaData media) {
        CaptureRecord finishRecord = media.getCaptureRecord();
        if (finishRecord.mExitBeforeDone != true ||
                finishRecord.mShotType != ShotType.SINGLE) {
            return;
        }

        CapturedImageMediaData imageMedia = (CapturedImageMediaData) media;
        MakerNotes makerNotes = imageMedia.getMakerNotes();
        if (imageMedia.getByteBuffer() == null) {
            data.putInt(LOSTCAP, LOST_CAPTURE);
        } else if (makerNotes != null) {
            long mergeStatus = MakerNotes.getMnLongValue(makerNotes,
                            MotMakerNotesParser.Tags.TAG_HDR_MERGE_STATUS, -1);
            long mergeTime = MakerNotes.getMnLongValue(makerNotes,
                            MotMakerNotesParser.Tags.TAG_HDR_MERGE_TIME, -1);
            if (mergeStatus == -1 && mergeTime == 0) {
                data.putInt(LOSTCAP, LOST_HDR_IMAGE);
            }
        }
    }

    /**
     * Returns the strings "true" or "false", not a boolean, because FRNTCAM is stored with
     * putString. A null record counts as not front-facing.
     */
    private static String whichCamera(CaptureRecord captureRecord) {
        if (captureRecord != null) {
            return captureRecord.mCameraId.equals(SettingsManager.getFrontCamera()) ?
                    "true" : "false";
        } else {
            return "false";
        }
    }
}
