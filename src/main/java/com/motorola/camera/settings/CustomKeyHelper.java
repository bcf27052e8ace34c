/*
 * Builds camera2 metadata keys for custom dotted names by reflection, because the platform Key
 * classes do not expose a public constructor. The static initializer looks up the (String, Class)
 * constructor of CaptureRequest.Key, CaptureResult.Key and CameraCharacteristics.Key once each. It
 * then fills the public static key fields, and a field stays null when its constructor lookup or
 * instantiation fails. Callers read and write through safeGetCharacteristics, safeGetCaptureResult
 * and safeSet. These turn a null key or an IllegalArgumentException from the platform into a null
 * result or false instead of an exception. The only shared state is these static fields, all
 * written once during class initialization.
 */
package com.motorola.camera.settings;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Custom key getter for HAL camera parameters. Required because the {@link Key} constructor is not
 * public, and therefore unable to declare custom keys in the application.
 *
 * Keys that are disabled in {@link CameraCharacteristics} or used to reference {@link CaptureResult}
 * fields wrapped in a try catch IllegalArgumentException, being an exception thrown when a parameter
 * was declared but not used.
 *
 */
public class CustomKeyHelper {

    /**
     * Log tag used only for the constructor lookup failures in the static block.
     */
    private static final String TAG = "CustomKeyHelper";

    /**
     * Qualcomm specific keys
     */
    public static final String QCAMERA3_JPEG_ENCODE_CROP_ENABLE_NAME =
            "org.codeaurora.qcamera3.jpeg_encode_crop.enable";
    public static final String QCAMERA3_JPEG_ENCODE_CROP_RECT_NAME =
            "org.codeaurora.qcamera3.jpeg_encode_crop.rect";
    public static final String QCAMERA3_JPEG_ENCODE_CROP_ROI_NAME =
            "org.codeaurora.qcamera3.jpeg_encode_crop.roi";
    /**
     * The remaining names are private, so other code reaches them only through the key fields
     * built from them.
     */
    private static final String CDS_MODE_NAME =
            "org.codeaurora.qcamera3.CDS.cds_mode";
    private static final String BAYER_MONO_LINK_ENABLE_NAME =
            "org.codeaurora.qcamera3.dualcam_link_meta_data.enable";
    private static final String BAYER_MONO_LINK_MAIN_NAME =
            "org.codeaurora.qcamera3.dualcam_link_meta_data.is_main";
    private static final String BAYER_MONO_LINK_SESSION_NAME =
            "org.codeaurora.qcamera3.dualcam_link_meta_data.related_camera_id";
    private static final String META_DATA_MONO_ONLY_NAME =
            "org.codeaurora.qcamera3.sensor_meta_data.is_mono_only";

    /**
     * Lenovo specific keys
     */
    private static final String ZOOM_LEVEL_NAME =
            "com.lenovo.moto.envinfo.zoom_level";
    private static final String ZOOM_MOVING_NAME =
            "com.lenovo.moto.envinfo.zoom_moving";
    private static final String LUX_STANDARD_NAME =
            "com.lenovo.moto.envinfo.lux_std";
    private static final String LUX_IDX_NAME =
            "com.lenovo.moto.envinfo.lux_idx";
    private static final String AWB_DECISION_NAME =
            "com.lenovo.moto.envinfo.awb_dec";
    private static final String AWB_CCT_NAME =
            "com.lenovo.moto.envinfo.awb_cct";
    private static final String LENS_POSITION_NAME =
            "com.lenovo.moto.envinfo.lens_pos";
    private static final String ISO100_GAIN_NAME =
            "com.lenovo.moto.envinfo.iso100_gain";
    private static final String CONTROL_VIDEO_FLIP_NAME =
            "com.lenovo.moto.control.flip_video";
    private static final String CONTROL_STILL_FLIP_NAME =
            "com.lenovo.moto.control.flip_still";
    private static final String CONTROL_ISO_PRI_NAME =
            "com.lenovo.moto.control.iso_pri";
    private static final String CONTROL_EXP_PRI_NAME =
            "com.lenovo.moto.control.exp_pri";
    private static final String CONTROL_VSTAB_AVAILABLE_MAX_FPS_NAME =
            "com.lenovo.moto.control.vstab_available_max_fps";
    private static final String CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_NAME =
            "com.lenovo.moto.control.vstab_available_max_res";
    private static final String MODS_CAMERA_PARAMETERS_NAME =
            "com.lenovo.moto.mods.camera_parameters";

    /**
     * Reflective handles to the non-public (String name, Class type) constructors, resolved once
     * in the static block. A null handle means the lookup failed, and every key of that kind is
     * then left null.
     */
    private static Constructor mCaptureRequestCst = null;
    /**
     * Used only by getCaptureResultKey.
     */
    private static Constructor mCaptureResultCst = null;
    /**
     * Used only by getCharacteristicKey.
     */
    private static Constructor mCharacteristicsCst = null;

    /**
     * Qualcomm keys
     */
    public static CaptureRequest.Key<Byte> QCAMERA3_JPEG_ENCODE_CROP_ENABLE_KEY;
    /**
     * Key fields are public and non-final, and the static block assigns each one once. Any of them
     * may be null, so callers pass them through the safe accessors below, which accept a null key.
     */
    public static CaptureRequest.Key<Integer> CDS_MODE_KEY;
    public static CaptureRequest.Key<int[]> QCAMERA3_JPEG_ENCODE_CROP_RECT_KEY;
    public static CaptureRequest.Key<int[]> QCAMERA3_JPEG_ENCODE_CROP_ROI_KEY;
    public static CaptureRequest.Key<Byte> BAYER_MONO_LINK_ENABLE_KEY;
    public static CaptureRequest.Key<Byte> BAYER_MONO_LINK_MAIN_KEY;
    public static CaptureRequest.Key<Integer> BAYER_MONO_LINK_SESSION_KEY;

    /**
     * Lenovo keys
     */
    public static CaptureResult.Key<Integer> ZOOM_LEVEL_KEY;
    /**
     * Result keys are only read back from capture results through safeGetCaptureResult, which
     * yields null for a null key.
     */
    public static CaptureResult.Key<Byte> ZOOM_MOVING_KEY;
    public static CaptureResult.Key<Float> LUX_STANDARD_KEY;
    public static CaptureResult.Key<Float> LUX_IDX_KEY;
    public static CaptureResult.Key<Integer> AWB_DECISION_KEY;
    public static CaptureResult.Key<Integer> AWB_CCT_KEY;
    public static CaptureResult.Key<Integer> LENS_POSITION_KEY;
    public static CaptureResult.Key<Float> ISO100_GAIN_KEY;
    /**
     * Although it sits among the result keys, this is a characteristics key and is filled in the
     * characteristics branch of the static block.
     */
    public static CameraCharacteristics.Key<Byte> META_DATA_MONO_ONLY_KEY;
    /**
     * The flip and priority keys are request keys, so the request branch fills them even though
     * they are declared in this group.
     */
    public static CaptureRequest.Key<Integer> CONTROL_VIDEO_FLIP_KEY;
    public static CaptureRequest.Key<Integer> CONTROL_STILL_FLIP_KEY;
    public static CaptureRequest.Key<Long> CONTROL_ISO_PRI_KEY;
    public static CaptureRequest.Key<Long> CONTROL_EXP_PRI_KEY;
    public static CameraCharacteristics.Key<Integer> CONTROL_VSTAB_AVAILABLE_MAX_FPS_KEY;
    public static CameraCharacteristics.Key<int[]> CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_KEY;
    /**
     * Built from the same name as MODS_CAMERA_PARAMETERS_KEY, so one name backs both a request key
     * and a characteristics key.
     */
    public static CaptureRequest.Key<String> MODS_CAMERA_REQUEST_KEY;
    public static CameraCharacteristics.Key<String> MODS_CAMERA_PARAMETERS_KEY;

    static {
        // Each lookup has its own try block, so one missing constructor does not stop the other
        // two from being resolved.
        try {
            // getDeclaredConstructor also finds non-public constructors. The parameter types must
            // match (String, Class) exactly, or NoSuchMethodException is thrown.
            mCaptureRequestCst = CaptureRequest.Key.class.getDeclaredConstructor(String.class, Class.class);
        } catch (NoSuchMethodException nsme) {
            Log.e(TAG, "Unable to find CaptureRequest.Key constructor");
            mCaptureRequestCst = null;
        }
        try {
            mCaptureResultCst = CaptureResult.Key.class.getDeclaredConstructor(String.class, Class.class);
        } catch (NoSuchMethodException nsme) {
            Log.e(TAG, "Unable to find CaptureResult.Key constructor");
            mCaptureResultCst = null;
        }
        try {
            mCharacteristicsCst = CameraCharacteristics.Key.class.getDeclaredConstructor(String.class, Class.class);
        } catch (NoSuchMethodException nsme) {
            Log.e(TAG, "Unable to find CameraCharacteristics.Key");
            mCharacteristicsCst = null;
        }
        // Each key kind is checked separately, so request keys can exist while result or
        // characteristics keys are null.
        if (mCaptureRequestCst != null) {
            QCAMERA3_JPEG_ENCODE_CROP_ENABLE_KEY = getCaptureRequestKey(QCAMERA3_JPEG_ENCODE_CROP_ENABLE_NAME, Byte.class);
            QCAMERA3_JPEG_ENCODE_CROP_RECT_KEY = getCaptureRequestKey(QCAMERA3_JPEG_ENCODE_CROP_RECT_NAME, int[].class);
            QCAMERA3_JPEG_ENCODE_CROP_ROI_KEY = getCaptureRequestKey(QCAMERA3_JPEG_ENCODE_CROP_ROI_NAME, int[].class);
            BAYER_MONO_LINK_ENABLE_KEY = getCaptureRequestKey(BAYER_MONO_LINK_ENABLE_NAME, Byte.class);
            BAYER_MONO_LINK_MAIN_KEY = getCaptureRequestKey(BAYER_MONO_LINK_MAIN_NAME, Byte.class);
            BAYER_MONO_LINK_SESSION_KEY = getCaptureRequestKey(BAYER_MONO_LINK_SESSION_NAME, Integer.class);
            CONTROL_VIDEO_FLIP_KEY = getCaptureRequestKey(CONTROL_VIDEO_FLIP_NAME, Integer.class);
            CONTROL_STILL_FLIP_KEY = getCaptureRequestKey(CONTROL_STILL_FLIP_NAME, Integer.class);
            CONTROL_ISO_PRI_KEY = getCaptureRequestKey(CONTROL_ISO_PRI_NAME, Long.class);
            CONTROL_EXP_PRI_KEY = getCaptureRequestKey(CONTROL_EXP_PRI_NAME, Long.class);
            // Same name as MODS_CAMERA_PARAMETERS_KEY below, built here as a String request key.
            MODS_CAMERA_REQUEST_KEY = getCaptureRequestKey(MODS_CAMERA_PARAMETERS_NAME, String.class);
            CDS_MODE_KEY = getCaptureRequestKey(CDS_MODE_NAME, Integer.class);
        } else {
            // Mirrors the assignments above one for one, so a key added to the branch above needs
            // a matching null here.
            QCAMERA3_JPEG_ENCODE_CROP_ENABLE_KEY = null;
            QCAMERA3_JPEG_ENCODE_CROP_RECT_KEY = null;
            QCAMERA3_JPEG_ENCODE_CROP_ROI_KEY = null;
            BAYER_MONO_LINK_ENABLE_KEY = null;
            BAYER_MONO_LINK_MAIN_KEY = null;
            BAYER_MONO_LINK_SESSION_KEY = null;
            CONTROL_VIDEO_FLIP_KEY = null;
            CONTROL_STILL_FLIP_KEY = null;
            CONTROL_ISO_PRI_KEY = null;
            CONTROL_EXP_PRI_KEY = null;
            MODS_CAMERA_REQUEST_KEY = null;
            CDS_MODE_KEY = null;
        }

        // Result keys are built only when the CaptureResult.Key constructor was found; otherwise
        // the else branch nulls each one.
        if (mCaptureResultCst != null) {
            ZOOM_LEVEL_KEY = getCaptureResultKey(ZOOM_LEVEL_NAME, Integer.class);
            ZOOM_MOVING_KEY = getCaptureResultKey(ZOOM_MOVING_NAME, Byte.class);
            LUX_STANDARD_KEY = getCaptureResultKey(LUX_STANDARD_NAME, Float.class);
            LUX_IDX_KEY = getCaptureResultKey(LUX_IDX_NAME, Float.class);
            AWB_DECISION_KEY = getCaptureResultKey(AWB_DECISION_NAME, Integer.class);
            AWB_CCT_KEY = getCaptureResultKey(AWB_CCT_NAME, Integer.class);
            LENS_POSITION_KEY = getCaptureResultKey(LENS_POSITION_NAME, Integer.class);
            ISO100_GAIN_KEY = getCaptureResultKey(ISO100_GAIN_NAME, Float.class);
        } else {
            ZOOM_LEVEL_KEY = null;
            ZOOM_MOVING_KEY = null;
            LUX_STANDARD_KEY = null;
            LUX_IDX_KEY = null;
            AWB_DECISION_KEY = null;
            AWB_CCT_KEY = null;
            LENS_POSITION_KEY = null;
            ISO100_GAIN_KEY = null;
        }

        // Characteristics keys follow the same pattern, using the third constructor handle.
        if (mCharacteristicsCst != null) {
            META_DATA_MONO_ONLY_KEY = getCharacteristicKey(META_DATA_MONO_ONLY_NAME, Byte.class);
            CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_KEY = getCharacteristicKey(CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_NAME, int[].class);
            CONTROL_VSTAB_AVAILABLE_MAX_FPS_KEY = getCharacteristicKey(CONTROL_VSTAB_AVAILABLE_MAX_FPS_NAME, Integer.class);
            MODS_CAMERA_PARAMETERS_KEY = getCharacteristicKey(MODS_CAMERA_PARAMETERS_NAME, String.class);
        } else {
            META_DATA_MONO_ONLY_KEY = null;
            CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_KEY = null;
            CONTROL_VSTAB_AVAILABLE_MAX_FPS_KEY = null;
            MODS_CAMERA_PARAMETERS_KEY = null;
        }
    }

    /**
     * Creates a CaptureRequest.Key reflectively from name and type, where type is passed as the
     * Class argument (e.g. Integer.class). It returns null when instantiation throws one of the
     * caught reflective exceptions. Precondition: mCaptureRequestCst must be non-null, and the
     * static block only calls this after checking that.
     */
    public static <T> CaptureRequest.Key<T> getCaptureRequestKey(String name, Object type) {
        CaptureRequest.Key<T> key = null;
        try {
             // T comes from the caller's assignment target and the cast is unchecked. The Class
             // argument and T must therefore be kept consistent by hand, e.g. Byte.class for a
             // Key<Byte>.
             key = (CaptureRequest.Key<T>) mCaptureRequestCst.newInstance(name, type);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // Don't fill key
        }
        // Null here tells the caller the key could not be built, and the safe accessors treat that
        // as an unsupported key.
        return key;
    }

    /**
     * Works like getCaptureRequestKey but builds a CaptureResult.Key, and it requires
     * mCaptureResultCst to be non-null.
     */
    public static <T> CaptureResult.Key<T> getCaptureResultKey(String name, Object type) {
        CaptureResult.Key<T> key = null;
        try {
            key = (CaptureResult.Key<T>) mCaptureResultCst.newInstance(name, type);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // Don't fill key
        }
        return key;
    }

    /**
     * Works like getCaptureRequestKey but builds a CameraCharacteristics.Key, and it requires
     * mCharacteristicsCst to be non-null.
     */
    public static <T> CameraCharacteristics.Key<T> getCharacteristicKey(String name, Object type) {
        CameraCharacteristics.Key<T> key = null;
        try {
            key = (CameraCharacteristics.Key<T>) mCharacteristicsCst.newInstance(name, type);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // Don't fill key
        }
        return key;
    }

    /**
     * A null key returns null without calling get, so keys that failed to build need no separate
     * check. An IllegalArgumentException from get also yields null, and callers cannot tell that
     * apart from an absent value.
     */
    public static <T> T safeGetCharacteristics(CameraCharacteristics characteristics,
                                               CameraCharacteristics.Key<T> key ) {
        try {
            return key != null
                    ? characteristics.get(key) : null;
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    /**
     * Same pattern for capture results: a null key or an IllegalArgumentException both give null.
     */
    public static <T> T safeGetCaptureResult(CaptureResult result,
                                             CaptureResult.Key<T> key ) {
        try {
            return key != null
                    ? result.get(key) : null;
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    /**
     * Returns false for a null key or on IllegalArgumentException.
     */
    public static <T> boolean safeSet(CaptureRequest.Builder builder,
                                      CaptureRequest.Key<T> key, T value) {
        // A key that failed to build is reported as false before the builder is touched.
        if (key == null) {
            return false;
        }
        try {
            // Only IllegalArgumentException is caught here; any other runtime exception from set
            // propagates to the caller.
            builder.set(key, value);
        } catch (IllegalArgumentException iae) {
            return false;
        }
        // True means the builder accepted the value, not that the camera applied it.
        return true;
    }
}
