/*
 * Tracks the camera's auto-focus mode, AF state and lens movement from capture results, and turns
 * each change into a listener callback. It also writes the chosen AF mode and trigger into camera2
 * request builders. onCaptureCompleted keeps one record per camera id and drops results that
 * repeat the last seen state. It notifies listeners only when the result belongs to the camera
 * that SettingsManager reports as current. The three setters choose a single mode shared by all
 * cameras, which lockAutoFocus, unlockAutoFocus and updateCaptureRequest then require and copy
 * into builders.
 */
package com.motorola.camera.fsm.camera.subfsms;

import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_EDOF;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_MACRO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_OFF;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_INACTIVE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_TRIGGER_CANCEL;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_TRIGGER_IDLE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_TRIGGER_START;
import static android.hardware.camera2.CameraMetadata.LENS_STATE_STATIONARY;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER;
import static android.hardware.camera2.CaptureRequest.LENS_FOCUS_DISTANCE;
import static com.motorola.camera.Util.DEBUG;
import static com.motorola.camera.Util.VERBOSE;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest.Builder;
import android.hardware.camera2.CaptureResult;
import android.util.Log;

import com.motorola.camera.settings.SettingsManager;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class AutoFocusStateMachine
        extends SubStateMachine<AutoFocusStateMachine.AutoFocusStateListener> {

    /**
     * Marks an AF mode or state that has not been set or seen. It is not a camera2 constant, so
     * the string helpers print it as UNKNOWN(-1).
     */
    private static final int AF_UNINITIALIZED = -1;
    private static final String TAG = "AutoFocusStateMachine";

    /**
     * Only the current camera's changes reach these callbacks. They run on the thread that called
     * onCaptureCompleted, while this object's lock is held.
     */
    public interface AutoFocusStateListener {
        void onManualFocusStarted(CaptureResult result);

        void onManualFocusCompleted(CaptureResult result);

        void onAutoFocusScan(CaptureResult result);

        void onAutoFocusSuccess(CaptureResult result, boolean locked);

        void onAutoFocusFail(CaptureResult result, boolean locked);

        void onAutoFocusInactive(CaptureResult result);
    }

    /* Last AF mode, AF state and lens state seen for one camera */
    private static class FocusHolder {
        /**
         * Starts at AF_UNINITIALIZED, so the first auto-mode result for a camera never matches it
         * and is always recorded.
         */
        private int mLastAfState = AF_UNINITIALIZED;
        private int mLastAfMode = AF_UNINITIALIZED;
        /**
         * Starts as STATIONARY. A first result in OFF mode with a stationary lens therefore
         * matches it and is dropped without updating the holder, which keeps AF_UNINITIALIZED
         * until the lens moves or the mode changes.
         */
        private int mLastLensState = LENS_STATE_STATIONARY;

        @Override
        public String toString() {
            return "FocusHolder{" +
                    "lastAfMode:" + AutoFocusStateMachine.getAfModeAsString(mLastAfMode) +
                    " lastAfState:" + AutoFocusStateMachine.getAfStateAsString(mLastAfState) +
                    '}';
        }
    }

    /**
     * Holds one holder per camera id, created on the first usable result for that id and emptied
     * by resetState. The TreeMap keeps toString output in camera-id order.
     */
    private TreeMap<String, FocusHolder> mFocusMap = new TreeMap<>();

    /**
     * Holds the requested mode, shared by every camera and set only by the three setters.
     * resetState leaves it alone, so lock, unlock and updateCaptureRequest keep working after a
     * reset.
     */
    private int mCurrentAfMode = AF_UNINITIALIZED;

    @Override
    public synchronized void onCaptureCompleted(String cameraId, CaptureResult result) {
        if (result == null) {
            Log.w(TAG, "onCaptureCompleted - missing result, skipping AF update");
            return;
        }

        if (CaptureResult.CONTROL_AF_STATE == null) {
            Log.e(TAG, "onCaptureCompleted - missing android.control.afState " +
                    "key, skipping AF update");
            return;
        }

        if (CaptureResult.CONTROL_AF_MODE == null) {
            Log.e(TAG, "onCaptureCompleted - missing android.control.afMode " +
                    "key, skipping AF update");
            return;
        }

        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        Integer afMode = result.get(CaptureResult.CONTROL_AF_MODE);
        Integer lensState = result.get(CaptureResult.LENS_STATE);

        // A result without lens state is treated as stationary, so in manual mode it reports focus
        // completed.
        if (lensState == null) {
            lensState = LENS_STATE_STATIONARY;
        }

        // Results missing state or mode are dropped before any holder is created or changed.
        if (afState == null) {
            Log.w(TAG, "onCaptureCompleted - missing android.control.afState !");
            return;
        }

        if (afMode == null) {
            Log.w(TAG, "onCaptureCompleted - missing android.control.afMode !");
            return;
        }

        /* get our latest results container */
        FocusHolder currentHolder = mFocusMap.get(cameraId);
        if (currentHolder == null) {
            currentHolder = new FocusHolder();
            mFocusMap.put(cameraId, currentHolder);
        }

        // Example: after PASSIVE_SCAN in CONTINUOUS_PICTURE, a PASSIVE_FOCUSED result in the same
        // mode gives stateTheSame false and is reported, and a second PASSIVE_FOCUSED is dropped.
        // In OFF mode the AF state is ignored and only a change of lens state lets a result
        // through. That holds even when the previous mode was an auto mode.
        boolean stateTheSame =
                currentHolder.mLastAfState == afState &&
                        afMode == currentHolder.mLastAfMode;
        boolean manualAndLensIsOff = afMode == CONTROL_AF_MODE_OFF &&
                currentHolder.mLastLensState == lensState;

        /* don't want to notify for _the same_ state so short circuit */
        if ((stateTheSame && afMode != CONTROL_AF_MODE_OFF) || manualAndLensIsOff) {
            return;
        }

        /* update our current holder */
        currentHolder.mLastAfState = afState;
        currentHolder.mLastAfMode = afMode;
        currentHolder.mLastLensState = lensState;

        if (DEBUG) {
            Log.d(TAG, toString());
        }

        // Objects.equals is used, so a null current id matches only a null cameraId.
        boolean effectiveChange = Objects.equals(SettingsManager.getCurrentCameraId(), cameraId);
        if (!effectiveChange) {
            /* if we don't actually get a notice that matters lets bail */
            return;
        }

        // Branches on the requested mode, not the result's afMode. A result that still carries an
        // auto mode after setManualFocus is therefore reported through the manual callbacks.
        if (mCurrentAfMode != CONTROL_AF_MODE_OFF) {
            // Both scan states go to onAutoFocusScan, focused states to onAutoFocusSuccess and
            // unfocused states to onAutoFocusFail. locked is true only for the two LOCKED states.
            // A state value not listed here produces no callback.
            switch (afState) {
                case CONTROL_AF_STATE_ACTIVE_SCAN:
                    for (AutoFocusStateListener listener : getListeners()) {
                        listener.onAutoFocusScan(result);
                    }
                    break;
                case CONTROL_AF_STATE_FOCUSED_LOCKED:
                    for (AutoFocusStateListener listener : getListeners()) {
                        listener.onAutoFocusSuccess(result, true);
                    }
                    break;
                case CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    for (AutoFocusStateListener listener : getListeners()) {
                        listener.onAutoFocusFail(result, true);
                    }
                    break;
                case CONTROL_AF_STATE_INACTIVE:
                    for (AutoFocusStateListener listener : getListeners()) {
                        listener.onAutoFocusInactive(result);
                    }
                    break;
                case CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    for (AutoFocusStateListener listener : getListeners()) {
                        listener.onAutoFocusSuccess(result, false);
                    }
                    break;
                case CONTROL_AF_STATE_PASSIVE_SCAN:
                    for (AutoFocusStateListener listener : getListeners()) {
                        listener.onAutoFocusScan(result);
                    }
                    break;
                case CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    for (AutoFocusStateListener listener : getListeners()) {
                        listener.onAutoFocusFail(result, false);
                    }
                    break;
            }
        } else {
            //Handle manual case
            if (lensState == LENS_STATE_STATIONARY) {
                for (AutoFocusStateListener listener : getListeners()) {
                    listener.onManualFocusCompleted(result);
                }
            } else {
                for (AutoFocusStateListener listener : getListeners()) {
                    listener.onManualFocusStarted(result);
                }
            }
        }


    }

    @Override
    public synchronized void resetState() {
        if (VERBOSE) {
            Log.v(TAG, "resetState");
        }
        // Forgets the last seen states so the next result for each camera is reported again.
        // mCurrentAfMode is kept.
        mFocusMap.clear();
    }

    public synchronized void lockAutoFocus(Builder repeatingBuilder,
                                           Builder requestBuilder) {
        if (VERBOSE) {
            Log.v(TAG, "lockAutoFocus");
        }

        // Requires a prior call to one of the three setters, otherwise there is no mode to pair
        // with the trigger.
        if (mCurrentAfMode == AF_UNINITIALIZED) {
            throw new IllegalStateException("AF mode was not enabled");
        }
        // The mode goes into both builders so the single request and the repeating stream agree.
        // The START trigger goes only into the single request while the repeating one holds IDLE,
        // so the scan is triggered once and not on every repeated frame.
        repeatingBuilder.set(CONTROL_AF_MODE, mCurrentAfMode);
        requestBuilder.set(CONTROL_AF_MODE, mCurrentAfMode);
        repeatingBuilder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_IDLE);
        requestBuilder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_START);
    }

    /**
     * Cancels any running AF trigger while keeping the current AF mode.
     */
    public synchronized void unlockAutoFocus(Builder repeatingBuilder,
                                             Builder requestBuilder) {
        if (VERBOSE) {
            Log.v(TAG, "unlockAutoFocus");
        }

        if (mCurrentAfMode == AF_UNINITIALIZED) {
            throw new IllegalStateException("AF mode was not enabled");
        }

        repeatingBuilder.set(CONTROL_AF_MODE, mCurrentAfMode);
        requestBuilder.set(CONTROL_AF_MODE, mCurrentAfMode);
        repeatingBuilder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_IDLE);
        // CANCEL in the single request releases a lock started by an earlier START. The repeating
        // request is held at IDLE for the same reason as in lockAutoFocus.
        requestBuilder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_CANCEL);
    }

    /**
     * This could be better described as "trigger active AF".
     * Switches to AUTO mode and starts an AF scan on the request builder.
     */
    public synchronized void setActiveAutoFocus(Builder repeatingBuilder,
                                                Builder requestBuilder) {
        if (VERBOSE) {
            Log.v(TAG, "setActiveAutoFocus");
        }
        // Unlike lockAutoFocus, this changes the shared mode to AUTO, so it works even before any
        // mode was set.
        mCurrentAfMode = CONTROL_AF_MODE_AUTO;
        repeatingBuilder.set(CONTROL_AF_MODE, mCurrentAfMode);
        requestBuilder.set(CONTROL_AF_MODE, mCurrentAfMode);
        repeatingBuilder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_IDLE);
        requestBuilder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_START);
    }

    public synchronized void setPassiveAutoFocus(boolean isPicture, Builder requestBuilder) {
        if (VERBOSE) {
            Log.v(TAG, "setPassiveAutoFocus - picture " + isPicture);
        }
        // Only the given builder is updated. updateCaptureRequest can later copy this mode into a
        // repeating builder.
        if (isPicture) {
            mCurrentAfMode = CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        } else {
            mCurrentAfMode = CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        }
        requestBuilder.set(CONTROL_AF_MODE, mCurrentAfMode);
    }

    public synchronized void setManualFocus(float focusDiopter, Builder requestBuilder) {
        // Writes the mode and a distance only into the one builder given, and needs no prior mode.
        mCurrentAfMode = CONTROL_AF_MODE_OFF;
        // diopter, so higher focusDiopter value will focus nearfield to
        // infinity when focusDiopter is 0 as shown below
        //
        //                                                          far
        // 0                                                         ^
        // +-----+-----+-----+-----+-----+-----+-----+...+-----+-----+
        //
        // reference: https://source.android.com/devices/camera/camera3_requests_hal.html
        //     android.lens.focusDistance
        //     undefined                                1/infinity
        //     0.0f                                       infinity
        //     (1.0f / android.lens.info.minimumFocusDistance) closest focus distance
        //
        focusDiopter = Math.max(0, Math.min(focusDiopter,
                SettingsManager.getCameraCharacteristic(
                        CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)));
        // The distance was clamped between 0 and the camera's LENS_INFO_MINIMUM_FOCUS_DISTANCE.
        // With a limit of 10, an input of 12 becomes 10 and -1 becomes 0.
        requestBuilder.set(CONTROL_AF_MODE, mCurrentAfMode);
        requestBuilder.set(LENS_FOCUS_DISTANCE, focusDiopter);
    }


    /**
     * Re-applies the current mode to a repeating builder, for example after setPassiveAutoFocus
     * changed it on a single request. A null builder or an unset mode throws before anything is
     * written.
     */
    public synchronized void updateCaptureRequest(Builder repeatingBuilder) {
        if (repeatingBuilder == null) {
            throw new IllegalArgumentException("repeatingBuilder shouldn't be null");
        }

        if (mCurrentAfMode == AF_UNINITIALIZED) {
            throw new IllegalStateException("AF mode was not enabled");
        }

        repeatingBuilder.set(CONTROL_AF_MODE, mCurrentAfMode);
    }

    @Override
    public String toString() {
        // 128 is only an initial capacity, and the builder grows as more cameras are listed.
        StringBuilder stringBuilder = new StringBuilder(128);
        for (Map.Entry<String, FocusHolder> entry : mFocusMap.entrySet()) {
            stringBuilder.append("cid:");
            stringBuilder.append(entry.getKey());
            stringBuilder.append(" ");
            stringBuilder.append(entry.getValue().toString());
        }

        // Used by the DEBUG log in onCaptureCompleted, which calls it while holding the lock.
        return " currentAfMode:" + getAfModeAsString(mCurrentAfMode) +
                stringBuilder.toString();
    }

    /*
    represents the currently known AF state for a given camera. If we have never seen one because
    no result arrived yet or the state was reset, we will get back -1.
    */
    public synchronized int getAfState(String cameraId) {
        FocusHolder holder = mFocusMap.get(cameraId);
        // The state may come from any camera, not only the current one, because holders are
        // updated before the current-camera check.
        return holder != null ? holder.mLastAfState : AF_UNINITIALIZED;
    }

    /**
     * Maps known camera2 AF mode constants to their names for logs. Anything else becomes
     * UNKNOWN(value), so AF_UNINITIALIZED prints as UNKNOWN(-1).
     */
    private static String getAfModeAsString(int afMode) {
        String afModeAsString;
        switch (afMode) {
            case CONTROL_AF_MODE_AUTO:
                afModeAsString = "CONTROL_AF_MODE_AUTO";
                break;
            case CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                afModeAsString = "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
                break;
            case CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                afModeAsString = "CONTROL_AF_MODE_CONTINUOUS_VIDEO";
                break;
            case CONTROL_AF_MODE_EDOF:
                afModeAsString = "CONTROL_AF_MODE_EDOF";
                break;
            case CONTROL_AF_MODE_MACRO:
                afModeAsString = "CONTROL_AF_MODE_MACRO";
                break;
            case CONTROL_AF_MODE_OFF:
                afModeAsString = "CONTROL_AF_MODE_OFF";
                break;
            default:
                afModeAsString = "UNKNOWN(" + afMode + ")";
                break;
        }
        return afModeAsString;
    }

    /**
     * Works like getAfModeAsString but for AF states. A holder that has not yet seen a state
     * prints as UNKNOWN(-1).
     */
    private static String getAfStateAsString(int afState) {
        String afStateAsString;
        switch (afState) {
            case CONTROL_AF_STATE_ACTIVE_SCAN:
                afStateAsString = "CONTROL_AF_STATE_ACTIVE_SCAN";
                break;
            case CONTROL_AF_STATE_FOCUSED_LOCKED:
                afStateAsString = "CONTROL_AF_STATE_FOCUSED_LOCKED";
                break;
            case CONTROL_AF_STATE_INACTIVE:
                afStateAsString = "CONTROL_AF_STATE_INACTIVE";
                break;
            case CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                afStateAsString = "CONTROL_AF_STATE_NOT_FOCUSED_LOCKED";
                break;
            case CONTROL_AF_STATE_PASSIVE_FOCUSED:
                afStateAsString = "CONTROL_AF_STATE_PASSIVE_FOCUSED";
                break;
            case CONTROL_AF_STATE_PASSIVE_SCAN:
                afStateAsString = "CONTROL_AF_STATE_PASSIVE_SCAN";
                break;
            case CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                afStateAsString = "CONTROL_AF_STATE_PASSIVE_UNFOCUSED";
                break;
            default:
                afStateAsString = "UNKNOWN(" + afState + ")";
                break;
        }
        return afStateAsString;
    }
}
