package com.motorola.camera;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraKpi {

    /**
     * A convenience enum to enumerate KPI types.
     *
     */
    public enum KPI {
        AWB_AE_CONVERGENCE,
        BLUR_CHECKIN,
        CAMERA_OPEN_TASK_RUNTIME,
        CAMERA_RECEIVER,
        CAPTURE_WAIT_ON_SAVE,
        GET_MEDIA_DATA,
        HAL_FOCUS_CALLBACK,
        HAL_GET_PARAMS,
        HAL_PICTURE_CALLBACK_JPEG,
        HAL_PICTURE_CALLBACK_POST_VIEW,
        HAL_PICTURE_CALLBACK_RAW,
        HAL_OPEN,
        HAL_RELEASE,
        HAL_SET_PARAMS,
        HAL_SHUTTER_CALLBACK,
        MR_PREPARE,
        MR_START,
        MR_STOP,
        MR_RELEASE,
        MULTI_SHOT_TO_SHOT,
        MULTI_SHOT_AVG,
        MULTI_SHOT_COUNT,
        ON_CREATE,
        ON_PAUSE,
        ON_RESUME,
        PANORAMA_SAVE,
        VIDEO_COMPLETION,
        SAVE_IMAGE_DB,
        SAVE_IMAGE_FILE,
        SET_PREVIEW_DISPLAY,
        SHOT_TO_SHOT_O,
        START_PREVIEW,
        START_TO_HAL_OPEN,
        STARTUP_PREVIEW_FRAME_O,
        TAP_FOCUS_O,
        TAP_TO_TAKE_PICTURE,
        TOGGLE_CAMERA_O,
        TOTAL_STARTUP_O,
        TOTAL_STARTUP_W_CAF_O,
        UI_START
    }

    public interface CameraKpiListener {
        /**
         *
         * @param kpi the KPI type {@link KPI}
         * @param elapsed time since start time
         */
        void onKpiUpdate(final KPI kpi, final long elapsed);
    }

    private static final String TAG = "CameraKpiTag";
    /**
     * Listeners kept per KPI type; a type's entry is removed as soon as its list becomes empty.
     */
    private HashMap<KPI, ArrayList<CameraKpiListener>> mListener = new HashMap<>();
    /**
     * Start times from elapsedRealtime per KPI type; only one timing per type can be open at once.
     */
    private HashMap<KPI, Long> mCameraKpis = new HashMap<>();

    /**
     *  Setup a listener to receive KPI updates
     *
     *  @param listener to setup
     */
    public void setKpiListener(CameraKpiListener listener, ArrayList<KPI> kpiTypes) {
        if ((kpiTypes == null) || (listener == null)) {
            // ignore if incomplete information exists
            if (Util.DEBUG) Log.d(TAG, "listener not setup");
            return;
        }

        // Duplicate registration for a type is ignored, so a listener is notified at most once per
        // update.
        for (KPI kpiType: kpiTypes) {
            ArrayList<CameraKpiListener> listeners = mListener.get(kpiType);
            if (listeners == null) {
                listeners = new ArrayList<CameraKpiListener>();
                mListener.put(kpiType, listeners);
            }

            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     *  Disable the listener
     *
     *  @param listener to disable
     */
    public void unsetKpiListener(CameraKpiListener listener, ArrayList<KPI> kpiTypes) {
        if ((kpiTypes == null) || (listener == null)) {
            // silently fail if incomplete information exists
            return;
        }

        for (KPI kpiType: kpiTypes) {
            ArrayList<CameraKpiListener> listeners = mListener.get(kpiType);
            if (listeners != null) {
                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                }
                // Dropping empty lists lets commitKpiRecord find null for types nobody listens to.
                if (listeners.isEmpty()) {
                    mListener.remove(kpiType);
                }
            }
        }
    }

    /**
     *  Coordinate the beginning of a KPI record task
     *
     * @param kpiType the type of KPI
     */
    public void startKpiRecord(KPI kpiType) {
        // Starting again before the end overwrites the earlier start time, so the measurement
        // restarts.
        mCameraKpis.put(kpiType, SystemClock.elapsedRealtime());
    }

    /**
     * Coordinate the end of a KPI record task
     *
     * @param kpiType the type of KPI {@link KPI}
     */
    public void endKpiRecord(KPI kpiType) {
        Long startTime = mCameraKpis.get(kpiType);
        // An end with no matching start does nothing; after a commit the entry is removed, so a
        // second end is ignored too.
        if (startTime != null) {
            // The clock includes deep sleep, so the elapsed time is correct across suspend, for
            // example a start at 5000 and an end at 5320 report 320 ms.
            commitKpiRecord(kpiType, SystemClock.elapsedRealtime()-startTime);
            mCameraKpis.remove(kpiType);
        }
    }

    public boolean contains(KPI kpiType) {
        return mCameraKpis.containsKey(kpiType);
    }

    private void printLog(final KPI kpi, final long elapsed) {
        if (Util.DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append(kpi);
            sb.append(" : ");
            sb.append(elapsed);
            sb.append(" ms");

            Log.d(TAG, sb.toString());
        }
    }

    /**
     * Can be called directly with a measured time; listeners run synchronously on the caller's
     * thread.
     */
    public void commitKpiRecord(KPI kpi, Long elapsed) {
        printLog(kpi, elapsed);

        // notify immediately the listener if it exists
        ArrayList<CameraKpiListener> listeners = mListener.get(kpi);
        if (listeners != null) {
            for (CameraKpiListener listener: new ArrayList<>(listeners)) {
                listener.onKpiUpdate(kpi, elapsed);
            }
        }
    }
}
