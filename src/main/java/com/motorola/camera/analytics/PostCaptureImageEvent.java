/*
 * Turns a single-shot image capture into analytics event fields. postProcessData first writes
 * default values, then optional calibration, JS and timer placeholders, then overwrites them from
 * the image's EXIF directory and, when maker notes exist, from maker-note tags. currentData
 * carries flags that persist between captures, such as pending calibration keys; this class reads
 * them and removes them once reported. The chosen MODE is also passed to the app's shot-to-shot
 * analytics under the capture session id, so image processing can complete that session's record.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.util.Log;

import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.motorola.camera.ARselfieApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.makernotes.MotMakerNotesParser;
import com.motorola.camera.settings.SettingsManager;

import java.util.Map;

/**
 * Post capture event specific to image captured
 */
public class PostCaptureImageEvent extends PostCaptureEvent {
    private final static String STATIC_TAG = "PostCaptureImageEvent";

    /**
     * Pattern handed to the maker-note date reader: a two-digit day, a short month name and a
     * four-digit year, with no separators.
     */
    private static final String MANUFACTURE_DATE_FORMAT = "ddMMMyyyy";

    @Override
    protected void postProcessData(Bundle currentData, Bundle event, CapturedMediaData capturedData) {
        CapturedImageMediaData imageData = (CapturedImageMediaData)capturedData;
        // Only SINGLE shots are processed; other shot types and a null capture leave event
        // untouched. Defaults are written before any parsing, so if a MetadataException or
        // NumberFormatException stops the chain part way, the event still holds a full key set:
        // real values from the earlier steps and defaults for the rest.
        if (imageData != null && imageData.getShotType() == ShotType.SINGLE) {
            try {
                populateDefaultImageValues(currentData, event, imageData);
                populateOptionalImageValues(currentData, event, imageData);
                processExifData(currentData, event, imageData);
                if (imageData.getMakerNotes() != null) {
                    processMakerNotes(currentData, event, imageData);
                    processJsValues(currentData, event, imageData);
                }
            } catch (MetadataException | NumberFormatException e) {
                Log.e(STATIC_TAG, "Exception in postProcessData", e);
            }
        }
    }

    /**
     * Writes a sentinel for each EXIF and maker-note key that later steps may overwrite: -1 or
     * "INITIALIZED" for unknown, false for flash, 0.0 for distance and 0 faces. A key keeps its
     * default when its tag is absent or when the step that reads it is never reached.
     */
    private static void populateDefaultImageValues(Bundle currentData, Bundle event,
            CapturedImageMediaData imageData) {

        // EXIF data defaults
        event.putBoolean("FLASHFIRED", false); // No flash
        event.putDouble("SUBJECTDISTANCE", 0.0); // Unknown

        // MN data defaults
        event.putInt("HDRAUTOGHSTDEC", -1);
        event.putInt("HDRDYNRANGEDEC", -1);
        event.putLong("HDRMRGSTATUS", -1L);
        event.putLong("HDRMERGETIME", -1L);
        event.putInt("LGHTSRC", -1);
        event.putString("HDRPOSTPROCMODE", "INITIALIZED");
        event.putLong("HDRAUTOYHSTGRMGRP", -1L);
        event.putString("SCNMODE", "INITIALIZED");
        event.putInt("WNRENBLD", -1);
        event.putLong("WNRPRCSSTME", -1L);
        event.putInt("MORPHNOISENBLD", -1);
        event.putInt("NUMFACEDET", 0);
    }

    private static void populateOptionalImageValues(Bundle currentData, Bundle event,
            CapturedImageMediaData imageData) {

        CaptureRecord record = imageData.getCaptureRecord();
        Map<String, String> values = record.mSettingValues;

        // A calibration is reported only when that side's flag is in currentData and the capture
        // came from the matching camera; for example, a REARCALIBRATION flag with a front-camera
        // capture gives false here. processCalibrationIfRequired repeats the same test.
        boolean rearCalibrationCaptured = currentData
                .containsKey("REARCALIBRATION")
                && record.mCameraId.equals(SettingsManager.getBackCamera());

        boolean frontCalibrationCaptured = currentData
                .containsKey("FRONTCALIBRATION")
                && record.mCameraId.equals(SettingsManager.getFrontCamera());

        // Zeros and "NS" stand until processCalibrationIfRequired replaces them from maker notes;
        // without maker notes they remain in the event.
        if (rearCalibrationCaptured || frontCalibrationCaptured) {
            event.putInt("ROLLOFF", 0);
            event.putInt("COLOR", 0);
            event.putInt("CAL", 0);
            event.putInt("CIEOTP", 0);
            event.putInt("AWBOTP", 0);
            event.putInt("FOCCAL", 0);
            event.putString("MANFCTID", "NS");
            event.putString("MANFCTDATE", "NS");
            event.putString("CALVER", "NS");
        }

        if (includeJsTags(imageData)) {
            event.putBoolean("JSBEST", false);
            event.putBoolean("JSVIDEO", false);
            event.putInt("JSTRIG", -1);
            event.putInt("JSSTOP", -1);
        }
        // TIMERVAL is written only when positive, so a capture with no timer (0 or a missing key)
        // has no TIMERVAL key at all.
        int timerVal = record.mMetaData.getInt("TIMER_CHECKIN", 0);
        if (timerVal > 0) {
            event.putInt("TIMERVAL", timerVal);
        }
    }

    private static void processExifData(Bundle currentData, Bundle event,
            CapturedImageMediaData imageData) throws MetadataException {
        // A missing metadata object or EXIF sub-IFD ends EXIF processing early, leaving the
        // defaults for flash, distance and light source and writing no MODE.
        Metadata metadata = imageData.getMetadata();
        if (metadata == null) {
            return;
        }

        ExifSubIFDDirectory exifDirectory = metadata.getDirectory(ExifSubIFDDirectory.class);
        if (exifDirectory == null) {
            return;
        }
        // A missing exposure-mode tag defaults to 0, which falls through to the mode derived from
        // the shot type.
        int temp = getExifIntValue(exifDirectory, ExifSubIFDDirectory.TAG_EXPOSURE_MODE, 0);

        // MODE
        String mode;
        if (temp == 1) {
            mode = "DIS";
        } else if (temp == 2) {
            mode = "HDR";
        } else {
            mode = getCaptureMode(imageData.getShotType());
        }
        event.putString("MODE", mode);
        // Feeds the mode into the shot-to-shot record for this session; single-shot records start
        // without a mode, so this call can make one ready.
        ARselfieApp.getInstance().getAnalytics().setShotToShotMode(imageData
                .getCaptureRecord().mSessionId, mode);

        // Flash fired
        boolean flashFired = currentData.getBoolean("FLASHFIRED", false);
        // FLASHMODE must already be in event as a numeric string. A missing or non-numeric value
        // throws NumberFormatException, which postProcessData catches, so the remaining EXIF
        // fields and all maker-note processing are skipped.
        int flashMode = Integer.valueOf(event.getString("FLASHMODE"));
        // Flash fired is reported only in mode 2. A true flag from currentData wins; otherwise
        // only an EXIF flash tag of exactly 25 counts, so values such as 0 or 1 both give false.
        if (2 == flashMode) { // force flash
            if (!flashFired) { // not yet known
                temp = getExifIntValue(exifDirectory,
                        ExifSubIFDDirectory.TAG_FLASH, 0);
                flashFired = (25 == temp);
            }
        } else {
            // only reported for force flash
            flashFired = false;
        }
        event.putBoolean("FLASHFIRED", flashFired);

        // Subject Distance
        double distance = getExifDoubleValue(exifDirectory,
                ExifSubIFDDirectory.TAG_SUBJECT_DISTANCE, -1.0);
        // Rounds to two places: 1.236 becomes 123.6, rounds to 124, then 1.24. A missing tag
        // returns -1.0 and the default 0.0 is kept.
        if (distance != -1.0) { // round to 2 decimal places
            event.putDouble("SUBJECTDISTANCE",
                    (double) Math.round(distance * 100) / 100);
        }

        // Light source
        int lightSource = getExifIntValue(exifDirectory,
                ExifSubIFDDirectory.TAG_LIGHT_SOURCE, -1);
        // -1 is the missing-tag default; any present value, including 0, replaces the default.
        if (lightSource != -1) { // Available
            event.putInt("LGHTSRC", lightSource);
        }
    }

    /**
     * Overwrites each maker-note default with the tag's value, falling back to the same default
     * that populateDefaultImageValues wrote when the tag is absent, then handles calibration. The
     * declared NumberFormatException is caught by postProcessData.
     */
    private static void processMakerNotes(Bundle currentData, Bundle event,
            CapturedImageMediaData imageData) throws NumberFormatException {

        MakerNotes makerNotesData = imageData.getMakerNotes();
        event.putInt("HDRAUTOGHSTDEC", MakerNotes.getMnIntValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_HDR_AUTO_GHOST_DECISION, -1));
        event.putInt("HDRDYNRANGEDEC", MakerNotes.getMnIntValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_HDR_DYNAMIC_RANGE_DECISION, -1));
        event.putLong("HDRMRGSTATUS", MakerNotes.getMnLongValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_HDR_MERGE_STATUS, -1));
        event.putLong("HDRMERGETIME", MakerNotes.getMnLongValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_HDR_MERGE_TIME, -1));
        event.putString("HDRPOSTPROCMODE", MakerNotes.getMnStringValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_HDR_POST_PROC_MODE, "INITIALIZED"));
        event.putLong("HDRAUTOYHSTGRMGRP", MakerNotes.getMnLongValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_HDR_AUTO_Y_HISTOGRAM_GROUP, -1));
        event.putString("SCNMODE", MakerNotes.getMnStringValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_SCENEMODE, "INITIALIZED"));
        event.putInt("WNRENBLD", MakerNotes.getMnIntValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_WNR_ENABLED, -1));
        event.putLong("WNRPRCSSTME", MakerNotes.getMnLongValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_WNR_PROCESSING_TIME, -1));
        event.putInt("MORPHNOISENBLD", MakerNotes.getMnIntValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_MORPHO_NOISE_ENABLED, -1));
        event.putInt("NUMFACEDET", MakerNotes.getMnIntValue(
                makerNotesData, MotMakerNotesParser.Tags.TAG_FD_NUMFACES, 0));

        processCalibrationIfRequired(currentData, event, imageData);
    }

    /**
     * Replaces the calibration placeholders with maker-note values when a matching flag is
     * pending, then clears the flags so later captures don't report them again. It runs only
     * through processMakerNotes, so without maker notes the flags stay pending.
     */
    private static void processCalibrationIfRequired(Bundle currentData, Bundle event,
            CapturedImageMediaData imageData) throws NumberFormatException {

        MakerNotes makerNotesData = imageData.getMakerNotes();
        CaptureRecord record = imageData.getCaptureRecord();
        boolean rearCalibrationCaptured = currentData
                .containsKey("REARCALIBRATION")
                && record.mCameraId.equals(SettingsManager.getBackCamera());

        boolean frontCalibrationCaptured = currentData
                .containsKey("FRONTCALIBRATION")
                && record.mCameraId.equals(SettingsManager.getFrontCamera());

        if (rearCalibrationCaptured || frontCalibrationCaptured) {
            event.putInt("ROLLOFF", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_CAL_ROLLOFF_ENABLED, 0));
            event.putInt("COLOR", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_CAL_COLOR_ENABLED, 0));
            event.putInt("CAL", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_CAL_CALSTATUS, 0));
            event.putInt("CIEOTP", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_CAL_CHECK_CIE_OTP, 0));
            event.putInt("AWBOTP", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_CAL_CHECK_AWB_OTP, 0));
            event.putInt("FOCCAL", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_AF_CAL_INFO_VALID, 0));
            event.putString("MANFCTID", MakerNotes.getMnStringValue(
                    makerNotesData,
                    MotMakerNotesParser.Tags.TAG_OTP_MANUFACTURE_ID,
                    "NS"));
            event.putString("MANFCTDATE", MakerNotes.getMnDateValue(
                    makerNotesData,
                    MotMakerNotesParser.Tags.TAG_OTP_MANUFACTURE_DATE,
                    MANUFACTURE_DATE_FORMAT, "NS"));
            event.putString("CALVER", MakerNotes.getMnStringValue(
                    makerNotesData,
                    MotMakerNotesParser.Tags.TAG_CAL_VERSION,
                    "NS"));
        }

        // Cleanup
        if (rearCalibrationCaptured) {
            // Removing the key and clearing the stored rear calibration time means only the first
            // matching capture after a calibration reports it.
            currentData.remove("REARCALIBRATION");
            CameraReadyEvent.clearCameraCalibration("com.motorola.camera.calibration_time_rear");
        }
        // Front calibration is also cleared when the front camera is not supported
        if (frontCalibrationCaptured || !event.getBoolean("FRNTSPRT")) {
            // event.getBoolean returns false when FRNTSPRT is absent, so a missing key also clears
            // the front flag, even for a rear-camera capture.
            currentData.remove("FRONTCALIBRATION");
            CameraReadyEvent.clearCameraCalibration("com.motorola.camera.calibration_time_front");
        }
    }

    /**
     * Copies the best-shot and video flags from the capture record's metadata, and the shot type,
     * trigger, stop and shutter-delta tags from maker notes, each maker-note field falling back to
     * -1. Nothing is written unless includeJsTags allows it.
     */
    private static void processJsValues(final Bundle currentData, Bundle event,
            CapturedImageMediaData imageData) throws NumberFormatException {
        if (includeJsTags(imageData)) {

            Bundle metaData = imageData.getCaptureRecord().mMetaData;
            event.putBoolean("JSBEST", metaData.getBoolean("JS_BEST_SHOT"));
            event.putBoolean("JSVIDEO", metaData.getBoolean("JS_VIDEO"));

            MakerNotes makerNotesData = imageData.getMakerNotes();
            event.putInt("JSSHOTTYP", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_VFW_SHOT_TYPE, -1));
            event.putInt("JSTRIG", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_VFW_BEST_SHOT_BIT_FIELD, -1));
            event.putInt("JSSTOP", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_VFW_SEQ_BIT_FIELD, -1));
            event.putInt("JSDELTA", MakerNotes.getMnIntValue(makerNotesData,
                    MotMakerNotesParser.Tags.TAG_VFW_BEST_SHOT_SHUTTER_DELTA, -1));
        }
    }

    /**
     * Returns def when the tag is absent, so an absent tag never throws; a present tag whose value
     * can't be read as an int throws MetadataException from the metadata library.
     */
    private static int getExifIntValue(ExifSubIFDDirectory exifDir, int tagId, int def)
            throws MetadataException {
        if (!exifDir.containsTag(tagId)) {
            return def;
        }
        return exifDir.getInt(tagId);
    }

    /**
     * Uses the same absent-tag fallback as getExifIntValue, for double values such as subject
     * distance.
     */
    private static double getExifDoubleValue(
            ExifSubIFDDirectory exifDir, int tagId, double def)
            throws MetadataException {
        if (!exifDir.containsTag(tagId)) {
            return def;
        }
        return exifDir.getDouble(tagId);
    }

    // JS tags are currently never included
    private static boolean includeJsTags(CapturedImageMediaData imageData) {
        return false;
    }
}
