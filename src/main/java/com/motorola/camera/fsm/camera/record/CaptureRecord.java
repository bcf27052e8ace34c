/*
 * Holds the data for one capture action: a sequence identifier created at construction, the
 * caller's shot bundle, and fields filled in later from settings, storage and sensors. A caller
 * builds a record, then calls populateCaptureRecord to stamp time, camera id, storage location,
 * file name, GPS location and orientation. When extended info was requested, populateExtendedInfo
 * adds metadata from the shot bundle and the current settings. Both methods read through the
 * protected getters, each of which can be overridden on its own.
 */
package com.motorola.camera.fsm.camera.record;

import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.OrientationEvent;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Encapsulates all the information regarding a given capture session
 */
public class CaptureRecord {
    private static final String TAG = CaptureRecord.class.getSimpleName();
    /**
     * Shared placeholder record with session 0 and no extended info; building it at class load
     * uses up one number from the SequenceIdentifier counter, because SINGLE takes the advancing
     * path.
     */
    public static final CaptureRecord EMPTY = new CaptureRecord(0, false, new Bundle(), ShotType.SINGLE);

    public final boolean mRecordExtendedInfo;
    public FileName mFileName; //Name of the file to be stored.
    public boolean mExitBeforeDone; //Did the capture exit before it was complete.
    public int mOrientation;
    public Uri mStorageLocation; //The location of the image
    public long mCaptureTime;
    /**
     * Starts as an immutable empty map; only populateExtendedInfo or the copy constructor put a
     * filled map here.
     */
    public Map<String, String> mSettingValues = Collections.emptyMap();
    public Uri mExtraOutput;
    public int mSessionId;
    public SequenceIdentifier mSeqId;
    public Bundle mShotBundle = new Bundle();
    public Location mGpsLocation;
    public ShotType mShotType;
    public boolean mAnalyticsLog;
    public Bundle mMetaData = new Bundle();
    /**
     * Monotonic start point in milliseconds set by markCaptureStart; stays 0 until that is called.
     */
    public long mElapsedIntervalStart;
    public ParcelFileDescriptor mFileDescriptor;
    public String mCameraId;

    public CaptureRecord(int sessionId, boolean recordExtendedInfo, Bundle shotBundle, ShotType shotType) {
        // Each new record gets a fresh identifier: non-video types advance the shared counter,
        // while video reuses its current value.
        mSeqId = SequenceIdentifier.getNewInstance(shotType);
        mSessionId = sessionId;
        mRecordExtendedInfo = recordExtendedInfo;
        // The entries are copied into this record's own bundle, so a null bundle leaves it empty
        // and later additions to the caller's bundle are not seen here.
        if (shotBundle != null) {
            mShotBundle.putAll(shotBundle);
        }
        mShotType = shotType;
    }

    /**
     * The sequence identifier and file descriptor are shared references, while the setting map,
     * metadata and shot bundle get new containers and the location is duplicated.
     * mElapsedIntervalStart and mAnalyticsLog are not carried over, so the copy starts with 0 and
     * false.
     */
    public CaptureRecord(CaptureRecord previousRecord) {
        mSeqId = previousRecord.mSeqId;
        mSessionId = previousRecord.mSessionId;
        mCaptureTime = previousRecord.mCaptureTime;
        mStorageLocation = previousRecord.mStorageLocation;
        mFileName = new FileName(previousRecord.mFileName);
        mExtraOutput = previousRecord.mExtraOutput;
        mGpsLocation = previousRecord.mGpsLocation != null ? new Location(previousRecord.mGpsLocation) : null;
        mOrientation = previousRecord.mOrientation;
        mShotType = previousRecord.mShotType;
        mCameraId = previousRecord.mCameraId;
        mRecordExtendedInfo = previousRecord.mRecordExtendedInfo;
        mExitBeforeDone = previousRecord.mExitBeforeDone;
        mFileDescriptor = previousRecord.mFileDescriptor;
        mSettingValues = new HashMap<>();
        mSettingValues.putAll(previousRecord.mSettingValues);
        mMetaData.putAll(previousRecord.mMetaData);
        mShotBundle.putAll(previousRecord.mShotBundle);
    }

    /**
     * Looks up each sequence identifier that ImageCaptureManager reports as outstanding, iterating
     * over a copied set so that changes to the manager's set during the lookups do not affect the
     * loop.
     */
    public static void cancelCapturesInBgQueue() {
        if (Util.DEBUG) {
            Log.d(TAG, "cancelCapturesInBgQueue");
        }
        Set<SequenceIdentifier> outstandingRecords = ImageCaptureManager.getOutstandingCaptureRecords();
        Set<SequenceIdentifier> workingCopy = new HashSet<>();
        workingCopy.addAll(outstandingRecords);
        for (SequenceIdentifier seqId : workingCopy) {
            try {
                ImageCaptureManager.getCaptureRecord(seqId);
            } catch (NoSuchElementException e) {
                //Would be removed by the time we come here but intentionally skipping over this
            }
        }
    }

    @Override
    public String toString() {
        return "CaptureRecord{" +
                mSeqId +
                " mSessionId=" + mSessionId +
                " mCameraId=" + mCameraId +
                " mShotType=" + mShotType +
                " mCaptureTime=" + mCaptureTime +
                " mGpsLocation=" + mGpsLocation +
                " mOrientation=" + mOrientation +
                " mExitBeforeDone=" + mExitBeforeDone +
                " mMetaData=" + mMetaData +
                " mSettingValues=" + mSettingValues.values() +
                " mStorageLocation=" + mStorageLocation +
                " mFileName=" + mFileName +
                " mExtraOutput=" + mExtraOutput +
                '}';
    }

    /**
     * Order matters: the shot type and capture time must be set before the FileName is built from
     * them, and the one time read here is also stamped on the location, so the file name and the
     * location time agree.
     */
    public void populateCaptureRecord() {
        mShotType = getCaptureType();
        mCameraId = SettingsManager.getCurrentCameraId();
        mCaptureTime = getCaptureTimeForRecord();
        mStorageLocation = getStoragePath();
        mFileName = new FileName(mShotType, mCaptureTime);
        // The capture time is written onto the location held by the GEO_LOCATION setting;
        // getGpsLocation reads that same setting next and returns it only when location recording
        // is enabled.
        Location location = ((Location) SettingsManager.get(SettingsManager.GEO_LOCATION).getValue());
        if (location != null) {
            location.setTime(mCaptureTime);
        }
        mGpsLocation = getGpsLocation();
        mOrientation = getOrientation();
    }

    public void populateExtendedInfo() {
        if (!mRecordExtendedInfo) {
            return;
        }
        // Focus areas count as supported when the camera reports at least one AF region: a maximum
        // of 1 gives true, and 0 gives false.
        boolean focusAreaSupported =
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;
        mMetaData.putBoolean("FOCUS_AREAS_SUPPORTED", focusAreaSupported);
        mMetaData.putBoolean("CAF_SUPPORTED", SettingsHelper.isCAFSupported());
        mMetaData.putParcelable("TOUCH_LOCATION", getTouchLocation());
        mMetaData.putLong("TOUCH_DURATION", getTouchDuration());
        mMetaData.putSerializable("CAPTURE_TRIGGER", getCaptureTrigger());
        mMetaData.putInt("KEY_CODE", getKeyCode());
        mMetaData.putInt("TIMER_CHECKIN", getCaptureTimerCheckin());
        // Replaces the default empty map with a snapshot of the current settings.
        mSettingValues = SettingsManager.pullSettingsForCheck();
    }

    //Helper to check the time taken from the time user acted on the capture to the time the camera confirmed the same
    public void markCaptureStart() {
        mElapsedIntervalStart = SystemClock.elapsedRealtime();
    }

    /**
     * @return the capture time stored in this record.
     */
    public long getCaptureTimeForRecord() {
        // Wall-clock milliseconds, read fresh on each call, so populateCaptureRecord reads it once
        // and reuses the value.
        return System.currentTimeMillis();
    }

    /**
     * @return the touch location, if applicable.
     */
    protected PointF getTouchLocation() {
        PointF touchPoint = mShotBundle.getParcelable("LOCATION");
        return touchPoint;
    }

    protected long getTouchDuration() {
        // Missing keys fall back to 0 here and in getCaptureTimerCheckin and getKeyCode, so an
        // absent touch duration, timer or key code is recorded as 0.
        return mShotBundle.getLong("TOUCH_DURATION", 0);
    }

    protected Trigger.TriggerType getCaptureTrigger() {
        return (Trigger.TriggerType) mShotBundle.getSerializable("CAPTURE_TRIGGER");
    }

    protected int getCaptureTimerCheckin() {
        return mShotBundle.getInt("TIMER", 0);
    }

    protected Location getGpsLocation() {
        Location location = null;
        boolean recordLocation = (Boolean) (SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE).getValue());
        if (recordLocation) {
            location = (Location) SettingsManager.get(SettingsManager.GEO_LOCATION).getValue();
        }
        return location;
    }

    /**
     * @return the correct orientation of the image based on camera and auto-rotate settings.
     */
    protected int getOrientation() {
        // Uses the device orientation from OrientationEvent together with the current camera's
        // lens direction and sensor mounting angle.
        int lensFacing = SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
        int sensorOrientation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
        return Util.correctOrientationRelativeToSensor(
                OrientationEvent.getOrientation(), lensFacing, sensorOrientation);
    }

    protected Uri getStoragePath() {
        return Storage.getUriForCurrentLocation();
    }

    protected int getKeyCode() {
        return mShotBundle.getInt("KEY_CODE", 0);
    }

    /**
     * @return the CaptureType specific type of this capture.
     */
    protected ShotType getCaptureType() {
        // populateCaptureRecord writes this result back into mShotType before building the file
        // name, so an override changes both.
        return mShotType;
    }
}
