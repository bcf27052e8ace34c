package com.motorola.camera;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Build flags and small helpers shared by the whole app.
 */
public class Util {
    private static final String TAG = Util.class.getSimpleName();

    /**
     * Debug logging. It stays off for release: CameraAR turns StrictMode's penaltyDeath on with it.
     */
    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;
    /**
     * Gates the CameraKpi timing records.
     */
    public static final boolean KPI = false;
    /**
     * Compared from the literal, so a null Build.TYPE counts as not a user build.
     */
    public static final boolean USER_BUILD = "user".equals(Build.TYPE);
    /**
     * Test builds add the DIS/ALTM suffixes to the file names.
     */
    public static final boolean TEST_BUILD = false;

    /**
     * Only static members; no instance is ever made.
     */
    private Util() {
    }

    /**
     * Closes the closeable, which may be null, and ignores any error.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // A RuntimeException from close is swallowed as well as an IOException, so the caller
            // goes on either way.
            closeable.close();
        } catch (IOException | RuntimeException e) {
            if (DEBUG) Log.d(TAG, "close failed", e);
        }
    }

    /**
     * Turns the device orientation (0, 90, 180 or 270, as OrientationEvent rounds it) into degrees
     * relative to the sensor; a front lens is mirrored, so its device rotation counts backwards.
     */
    public static int correctOrientationRelativeToSensor(int deviceOrientation, int lensFacing,
            int sensorOrientation) {
        // Java's % keeps the sign, so a negative input stays negative here; the added 360 below
        // brings it back into range.
        int degrees = deviceOrientation % 360;
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            degrees = -degrees;
        }
        // The added 360 keeps the sum positive before the modulo. Back lens, sensor 90, device 90:
        // (90+90+360)%360 = 180. Front lens, sensor 270, device 90: (270-90+360)%360 = 180.
        return (sensorOrientation + degrees + 360) % 360;
    }

    /**
     * @return long side / short side, the convention of {@link PreviewSize#getAspectRatio()}; 0
     *         for an empty size, such as the "no thumbnail" size that cameras list
     */
    public static double getAspectRatio(int width, int height) {
        return new PreviewSize(width, height).getAspectRatio();
    }

    /**
     * Logs an intent with its extras.
     */
    public static void dump(String tag, Intent intent) {
        if (intent == null) {
            Log.d(tag, "intent: null");
            return;
        }
        Log.d(tag, "intent: " + intent);
        // Null when the intent carries no extras.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Log.d(tag, "  extra " + key + "=" + extras.get(key));
            }
        }
    }

    /**
     * Starts the fade out animation on the view.
     */
    public static void fadeOut(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out));
    }

    /**
     * What an activity launch asks for: the intent, an optional class of this package, the request
     * code and the UI orientation at the request.
     */
    public static class ActivityLaunchRequestInfo {
        /**
         * The ordinal is the startActivityForResult request code.
         */
        public enum LAUNCH_REQUEST_CODE {
            /**
             * The order fixes the request codes. A value inserted before the end changes the code
             * of every value after it.
             */
            NONE, GALLERY, VIDEO_PLAYER, SETTINGS_LOCATION, STORAGE_PERM;

            /**
             * A code that is no ordinal maps to NONE.
             */
            public static LAUNCH_REQUEST_CODE fromInt(int code) {
                LAUNCH_REQUEST_CODE[] values = values();
                return (code >= 0 && code < values.length) ? values[code] : NONE;
            }
        }

        public final Intent intent;
        public final String className;
        public final LAUNCH_REQUEST_CODE requestCode;
        /**
         * The UI orientation the launched activity should match; UIManager sets it on launch.
         */
        public int orientation;

        public ActivityLaunchRequestInfo(Intent intent, String className,
                LAUNCH_REQUEST_CODE requestCode) {
            // Orientation starts at 0 until setOrientation is called.
            this(intent, className, requestCode, 0);
        }

        public ActivityLaunchRequestInfo(Intent intent, String className,
                LAUNCH_REQUEST_CODE requestCode, int orientation) {
            this.intent = intent;
            this.className = className;
            this.requestCode = requestCode;
            this.orientation = orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            return "ActivityLaunchRequestInfo{intent=" + intent + ", className=" + className
                    + ", requestCode=" + requestCode + ", orientation=" + orientation + "}";
        }
    }
}
