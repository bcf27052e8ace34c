/*
 * Tracks auto-exposure state for each camera id from completed capture results, and offers static
 * helpers that write AE settings into capture request builders. Each result becomes an
 * ExposureInfo snapshot. Incomplete snapshots are dropped, unchanged ones are ignored, and changed
 * ones replace the stored entry for that camera. Only results for the current camera reach
 * listeners, which get the full snapshot plus separate callbacks for AE state, flash state, mode
 * and lock transitions. The static helpers only set fields on the mode setup's streaming requests
 * or on builders the caller passes in; none of them submits a request.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;
import android.util.Range;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collection;
import java.util.Objects;
import java.util.TreeMap;

public class ExposureStateMachine extends SubStateMachine<ExposureStateMachine.ExposureListener> {

    private static final String TAG = ExposureStateMachine.class.getSimpleName();

    /**
     * Holds the latest valid snapshot for each camera id, for every camera that reports results
     * and not only the current one. It is read and written under the object lock.
     */
    private TreeMap<String, ExposureInfo> mExposureMap = new TreeMap<>();

    @Override
    public synchronized void onCaptureCompleted(String cid, CaptureResult result) {
        ExposureInfo oldExposure = mExposureMap.get(cid);
        ExposureInfo newExposure = new ExposureInfo(result);

        // A snapshot is invalid when a required AE field is missing or the hardware level is
        // legacy. Such a frame neither updates the map nor notifies anyone.
        if (!newExposure.mIsValid) {
            if (Util.DEBUG) {
                Log.d(TAG, "ExposureInfo isn't valid: " + newExposure);
            }
            return;
        }

        Collection<ExposureListener> stateListeners = getListeners();

        // Frames whose AE fields match the stored snapshot stop here, so listeners hear only about
        // changes. equals ignores mIsValid, which is true at this point anyway.
        if ((oldExposure != null) && oldExposure.equals(newExposure)) {
            // Nothing to do here
            return;
        }

        // The snapshot is stored before the camera id check. A camera that is not current still
        // keeps its latest snapshot, and once it becomes current, its next frame is compared
        // against that snapshot.
        mExposureMap.put(cid, newExposure);

        if (Util.DEBUG) {
            Log.d(TAG, "cid:" + cid + " timestamp:" + result.get(CaptureResult.SENSOR_TIMESTAMP)
                    + " " + newExposure.toString());
        }

        // Results from any other camera stop here, so listeners only ever see the current camera.
        if(!Objects.equals(SettingsManager.getCurrentCameraId(), cid)){
            return;
        }

        // Notify all listeners
        for (ExposureListener listener : stateListeners) {
            listener.onExposureChange(newExposure);

            // Transition callbacks need a previous snapshot, so the first valid frame for a camera
            // triggers only onExposureChange.
            if (oldExposure != null) {
                if (!Objects.equals(oldExposure.mState, newExposure.mState)
                        && (SettingsHelper.getHardwareLevel() !=
                            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)) {
                    listener.onExposureStateChange(oldExposure.mState, newExposure.mState);
                }
                // Flash state is not part of validity and may be null; Objects.equals counts a
                // change to or from null as a change.
                if (!Objects.equals(oldExposure.mFlashState, newExposure.mFlashState)) {
                    listener.onExposureFlashStateChange(oldExposure.mFlashState, newExposure.mFlashState);
                }
                if (!Objects.equals(oldExposure.mMode, newExposure.mMode)) {
                    listener.onExposureModeChange(oldExposure.mMode, newExposure.mMode);
                }
                if (oldExposure.mLocked != newExposure.mLocked) {
                    listener.onExposureLockChange(newExposure.mLocked);
                }
            }
        }
    }

    /**
     * Returns null until a valid result has arrived for that camera id.
     */
    public synchronized ExposureInfo getExposureInfo(String cid) {
        return mExposureMap.get(cid);
    }

    /**
     * Writes the compensation into every streaming request of the current mode setup. It only
     * changes those builders and sends nothing by itself.
     */
    public static void setExposureCompensation(FsmContext fsmContext, int compensation) {
        for (RequestWrapper requestWrapper : fsmContext.getModeSetup().getStreamingRequests()) {
            requestWrapper.mBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                        compensation);
        }
    }

    public static void setAutoExposure(CaptureRequest.Builder mainBuilder, int state) {
        mainBuilder.set(CaptureRequest.CONTROL_AE_MODE, state);
    }

    // Arms the AE precapture trigger on the capture request
    public static boolean preCaptureTrigger(CaptureRequest.Builder previewBuilder,
                                            CaptureRequest.Builder captureBuilder) {
        if (Util.DEBUG) {
            Log.d(TAG, "preCaptureTrigger");
        }

        //Check hwlevel
        if (SettingsHelper.getHardwareLevel()
                == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return false;
        }

        // No precapture when AE is off
        int ae_mode = previewBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        // The AE mode is read from the preview builder, so the decision follows whatever mode
        // preview is currently using.
        if (ae_mode == CameraMetadata.CONTROL_AE_MODE_OFF) {
            return false;
        }

        // Preview is set to IDLE and only the capture builder carries START, so the trigger goes
        // out on that single request. Returns true only when both builders were set, and false for
        // legacy hardware or when AE is off.
        previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                           CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

        captureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                           CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        return true;
    }

    public static void clearPreCaptureTrigger(CaptureRequest.Builder previewBuilder,
                                              CaptureRequest.Builder captureBuilder) {
        if (Util.DEBUG) {
            Log.d(TAG, "clearPreCaptureTrigger");
        }

        // Check hwlevel
        if (SettingsHelper.getHardwareLevel() ==
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return;
        }
        previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                           CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

        // Passing null clears the trigger key on the capture builder instead of giving it a value.
        captureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                           null);
    }

    /**
     * Applies the AE lock and the AWB lock separately, each only if the camera reports it as
     * available, across all streaming requests. Returns true if at least one was applied. For
     * example, AE lock available and AWB not gives true with only AE locked; neither available
     * gives false with no builder touched.
     */
    public static boolean lockExposure(FsmContext fsmContext, boolean locked) {
        boolean isSuccess = false;
        // Lock AE
        if (SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE)) {
            for (RequestWrapper requestWrapper : fsmContext.getModeSetup().getStreamingRequests()) {
                requestWrapper.mBuilder.set(CaptureRequest.CONTROL_AE_LOCK, locked);
            }
            isSuccess = true;
        }

        // Lock AWB
        if (SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE)) {
            for (RequestWrapper requestWrapper : fsmContext.getModeSetup().getStreamingRequests()) {
                requestWrapper.mBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, locked);
            }
            isSuccess = true;
        }

        return isSuccess;
    }

    @Override
    public void resetState() {
    }

    /**
     * These callbacks are called from inside the synchronized onCaptureCompleted, so they run
     * while this machine's lock is held.
     */
    public interface ExposureListener {
        void onExposureChange(ExposureStateMachine.ExposureInfo exposure);

        void onExposureStateChange(Integer oldState, Integer newState);

        void onExposureFlashStateChange(Integer oldState, Integer newState);

        void onExposureModeChange(int oldState, int newState);

        void onExposureLockChange(boolean newState);
    }

    /**
     * Immutable snapshot of the AE-related fields of one capture result; any field may be null
     * when the result lacks that key.
     */
    public final class ExposureInfo {
        public final boolean mIsValid;

        public final Integer mAntibandingMode;
        public final Integer mCompensation;
        public final Boolean mLocked;
        public final Integer mMode;
        public final Integer mPrecaptureTrigger;
        public final Integer mState;
        public final Integer mFlashState;
        public final Range<Integer> mTargetFpsRange;

        public ExposureInfo(CaptureResult result) {
            mAntibandingMode = result.get(CaptureResult.CONTROL_AE_ANTIBANDING_MODE);
            mCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            mLocked = result.get(CaptureResult.CONTROL_AE_LOCK);
            mMode = result.get(CaptureResult.CONTROL_AE_MODE);
            mPrecaptureTrigger = result.get(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER);
            mState = result.get(CaptureResult.CONTROL_AE_STATE);
            mFlashState = result.get(CaptureResult.FLASH_STATE);
            mTargetFpsRange = result.get(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE);
            // Validity needs every AE field except flash state, so a result without FLASH_STATE is
            // still valid with mFlashState null.
            int hwlevel = SettingsHelper.getHardwareLevel();
            // results from legacy-level hardware are never treated as valid
            mIsValid = (mAntibandingMode != null)
                    && (mCompensation != null)
                    && (mLocked != null)
                    && (mMode != null)
                    && (mTargetFpsRange != null)
                    && (hwlevel != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                    && (mPrecaptureTrigger != null)
                    && (mState != null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            // Two snapshots are equal when all eight captured fields match, nulls included.
            ExposureInfo that = (ExposureInfo) o;
            //do not compare mIsValid
            return !(!Objects.equals(mMode, that.mMode) ||
                    !Objects.equals(mCompensation, that.mCompensation) ||
                    !Objects.equals(mAntibandingMode, that.mAntibandingMode) ||
                    !Objects.equals(mPrecaptureTrigger, that.mPrecaptureTrigger) ||
                    !Objects.equals(mState, that.mState) ||
                    !Objects.equals(mFlashState, that.mFlashState) ||
                    !Objects.equals(mLocked, that.mLocked) ||
                    !Objects.equals(mTargetFpsRange, that.mTargetFpsRange));
        }

        @Override
        public String toString() {
            return "ExposureInfo{" +
                    "mMode=" + mMode +
                    ", mCompensation=" + mCompensation +
                    ", mAntibandingMode=" + mAntibandingMode +
                    ", mPrecaptureTrigger=" + mPrecaptureTrigger +
                    ", mState=" + mState +
                    ", mFlashState=" + mFlashState +
                    ", mLocked=" + mLocked +
                    ", mTargetFpsRange=" + mTargetFpsRange +
                    ", mIsValid=" + mIsValid +
                    '}';
        }
    }
}
