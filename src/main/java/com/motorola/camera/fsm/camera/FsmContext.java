/*
 * Shared context handed to the camera FSM's states and runnables. The constructor fills fixed
 * tables: one SurfaceManager, one empty Bundle per BundleType, sub state machines for auto focus,
 * camera status and exposure, and a OneMode for mode ids 0 and 1. sendTrigger and sendNotify
 * forward to the owning iCameraFsm. The getters hand back the objects created here, so states
 * share data by writing into them rather than replacing them.
 */
package com.motorola.camera.fsm.camera;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.fsm.camera.modes.OneMode;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.settings.SettingsHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FsmContext {
    private static final String TAG = FsmContext.class.getSimpleName();
    private iCameraFsm<Trigger> mCameraFsm;
    private SurfaceManager mSurfaceManager;
    private Object mLastError;
    private CapturedVideoData mCapturedVideoData;
    private Map<SubStateMachineType, SubStateMachine> mSubStateMachineMap;
    private Map<BundleType, Bundle> mBundles;
    private SparseArray<AbstractMode> mModeSetupMap;

    public enum SubStateMachineType {
        AUTO_FOCUS,
        CAMERA_STATUS,
        ENV_INFO,
        EXPOSURE
    }

    public enum BundleType {
        ACTIVITY,
        FIRST_USE,
        HISTORY,
        MODE,
        PERMISSIONS,
        PHOTO_ROLL,
        SESSION,
        SETTINGS,
        SINGLE_SHOT,
        STATE_LISTENER,
        TOP_BAR,
        VIDEO,
        VIEWFINDER,
        WIFI
    }

    public FsmContext(iCameraFsm<Trigger> fsm) {
        mSurfaceManager = new SurfaceManager();
        mCameraFsm = fsm;
        mBundles = new HashMap<>(BundleType.values().length);
        // LinkedHashMap keeps insertion order, so getSubStateMachines yields auto focus, camera
        // status, then exposure. ENV_INFO gets no entry, so getSubStateMachine(ENV_INFO) returns
        // null.
        mSubStateMachineMap = new LinkedHashMap<>(SubStateMachineType.values().length);
        mModeSetupMap = new SparseArray<>();

        mSubStateMachineMap.put(SubStateMachineType.AUTO_FOCUS, new AutoFocusStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.CAMERA_STATUS, new CameraStatusStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.EXPOSURE, new ExposureStateMachine());

        // Every BundleType gets a Bundle up front, so getBundle and clearBundle never meet a
        // missing entry for a non-null type.
        for (BundleType type : BundleType.values()) {
            mBundles.put(type, new Bundle());
        }

        // Add all modes setup state now
        mModeSetupMap.put(0, new OneMode());
        mModeSetupMap.put(1, new OneMode());
    }

    public void sendTrigger(Trigger trigger) {
        // On non-user builds, an ERROR trigger first logs the current stack trace, which records
        // where the ERROR was raised.
        if (!Util.USER_BUILD && trigger.getEvent() == Trigger.Event.ERROR) {
            Log.e(TAG, Log.getStackTraceString(new Exception("Dump ERROR Stack Trace")));
        }

        mCameraFsm.sendTrigger(trigger);
    }

    /**
     * Allows a non-state object within the FSM to send notifications through the camera FSM
     * @param type The type of notification to send
     * @param value The values to attach to the notification
     */
    public void sendNotify(final Notifier.TYPE type, final Object value) {
        mCameraFsm.sendNotify(type, value);
    }

    public SurfaceManager getSurfaceManager() {
        return mSurfaceManager;
    }

    public SubStateMachine getSubStateMachine(SubStateMachineType type) {
        return mSubStateMachineMap.get(type);
    }

    public Collection<SubStateMachine> getSubStateMachines() {
        return mSubStateMachineMap.values();
    }

    public CapturedVideoData getCapturedVideoData() {
        return mCapturedVideoData;
    }

    public void setCapturedVideoData(CapturedVideoData value) {
        mCapturedVideoData = value;
    }

    public Bundle getBundle(BundleType bundleType) {
        return mBundles.get(bundleType);
    }

    public void clearBundle(BundleType bundleType) {
        // Empties the shared Bundle in place, so anyone holding it from getBundle sees it empty.
        mBundles.get(bundleType).clear();
    }

    public void setLastError(final Object error) {
        mLastError = error;
    }

    public Object getLastError() {
        return mLastError;
    }

    public AbstractMode getModeSetup(int modeId) {
        // SparseArray returns null for an id with no entry, which as filled here is any id other
        // than 0 or 1.
        return mModeSetupMap.get(modeId);
    }

    public AbstractMode getModeSetup() {
        return getModeSetup(SettingsHelper.getCurrentMode());
    }

    public void clearModesBuilders() {
        // get(i) looks up by key, not by index, so this loop reaches every mode only while the ids
        // are exactly 0 through size minus 1. As filled now, the ids are 0 and 1 with a size of 2.
        for (int i = 0; i < mModeSetupMap.size(); i++) {
            mModeSetupMap.get(i).clearBuilders();
        }
    }

    @Override
    public String toString() {
        return "FsmContext{" +
                "}";
    }
}
