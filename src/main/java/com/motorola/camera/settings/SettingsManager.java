/*
 * Holds the app's camera settings in one lazily created instance and works out, per camera, which
 * values each setting may take. processCharacteristics must run first. It stores the platform
 * characteristics for each camera id, fills supported values per camera, reads persisted values
 * and derives the active camera from the facing setting. setCurrentCamera then narrows allowed
 * values for the chosen camera and re-reads persisted values. setupForMode adjusts flash and
 * picture size for photo or video. The static methods share the instance's maps of
 * characteristics, settings by key and capability bitmasks, so each call sees the state the last
 * setup pass left.
 */
package com.motorola.camera.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.utility.SizeUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A static facade over one private instance reached through LazyLoader; the private constructor
 * means callers only use the static methods.
 */
public class SettingsManager
{
    private static final String TAG = "SettingsManager";

    /**
     * Typed identifier for a setting; the type parameter lets get and set take and return the
     * right value type at call sites. Equality and hashing use both the name and the type class,
     * so a key built with boolean.class never equals one built with Boolean.class, even under the
     * same name.
     */
    public static final class Key<T>
        implements Serializable
    {
        /**
         * The constructor indexes each registered key by this name for getKey.
         */
        public final String mName;
        public final Class<T> mType;

        public Key(String name, Class<T> type)
        {
            mName = name;
            mType = type;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            final Key<?> key = (Key<?>) o;

            // Both name and type class must match for a lookup in mSettingsMap to find the
            // registered setting.
            if (!mName.equals(key.mName))
            {
                return false;
            }
            if (!mType.equals(key.mType))
            {
                return false;
            }

            return true;
        }

        /**
         * Combines the name and type hashes with the usual 31 multiplier, consistent with equals,
         * so equal keys hash alike in the HashMap.
         */
        @Override
        public int hashCode()
        {
            int result = mName.hashCode();
            result = 31 * result + mType.hashCode();
            return result;
        }

        @Override
        public String toString()
        {
            return "SettingsManager.Key{" +
                    "mName:" + mName +
                    ", mType:" + mType +
                    '}';
        }
    }

    /**
     * Camera id to platform characteristics, replaced as a whole by processCharacteristics; it is
     * empty until then, so lookups by id return null before setup.
     */
    private Map<String, CameraCharacteristics> mCameraCharacteristicsMap = Collections.emptyMap();
    /**
     * Every registered setting by key, taken from SettingsFactory in the constructor; set and the
     * setAllowedValues and setSupportedValues helpers throw when a key is absent here.
     */
    private Map<Key, Setting> mSettingsMap = new HashMap<>();
    /**
     * Reverse index from Key.mName to its key, built once in the constructor.
     */
    private Map<String, Key> mSettingNameToSettingKeyMap = new HashMap<>();

    /**
     * Camera id to a bitmask with bit n set for each platform capability n that the camera
     * reports; built in setupAvailableCapabilities and read by hasCapability.
     */
    private Map<String, Integer> mAvailableCapabilities = new HashMap<>();

    /**
     * Id of the active camera, set from the facing setting at the end of processCharacteristics
     * and by setCurrentCamera; methods with no id argument read it.
     */
    private String mCurrentCameraId;

    /**
     * Facing values reuse the platform LENS_FACING constants, so they compare directly with
     * characteristics; UNKNOWN_FACING (-1) marks that no facing is chosen yet, which resetCamera
     * handles.
     */
    public final static int FRONT_FACING = CameraCharacteristics.LENS_FACING_FRONT;
    public final static int BACK_FACING = CameraCharacteristics.LENS_FACING_BACK;
    public final static int EXTERNAL_FACING = CameraCharacteristics.LENS_FACING_EXTERNAL;
    public final static int UNKNOWN_FACING = -1;

    /**
     * Storage location value paired with INTERNAL; sorting available locations puts INTERNAL (1)
     * before EXTERNAL (2).
     */
    public final static int EXTERNAL = 2;

    /**
     * Shared tri-state codes; the flash, torch, capture-action and viewfinder constants alias
     * these, so shared lists such as AUTO_ON_OFF serve several settings.
     */
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int AUTO = 2;

    public static final int FLASH_OFF = OFF;
    public static final int FLASH_ON = ON;
    public static final int FLASH_AUTO = AUTO;
    /**
     * Torch as a flash choice, value 3; it appears only in AUTO_ON_TORCH_OFF, which goes to a
     * front camera with a hardware flash.
     */
    public static final int FLASH_TORCH = 3;

    public static final int TORCH_OFF = OFF;
    public static final int TORCH_ON = ON;

    public static final int VSTAB_OFF = 0;
    public static final int VSTAB_ON = 1;

    /**
     * SHUTTER_BUTTON is 1 and TAP_ANYWHERE is 0; TAP_ANYWHERE is also the only viewfinder value.
     */
    public static final int SHUTTER_BUTTON = ON;

    public static final int TAP_ANYWHERE = OFF;
    public static final int VIEWFINDER_DEFAULT = TAP_ANYWHERE;

    public static final int FLIP_OFF = 0;
    public static final int FLIP_HORIZ = 1;
    public static final int FLIP_VERT = 2;
    public static final int FLIP_HV = 3;

    /**
     * OFF is 0 and 3_SEC is 3, while ON uses -1 so it cannot collide with a count of seconds.
     */
    public static final int POST_CAPTURE_REVIEW_OFF = 0;
    public static final int POST_CAPTURE_REVIEW_ON = -1;
    public static final int POST_CAPTURE_REVIEW_3_SEC = 3;

    public static final int AE_COMPENSATION_0 = 0;

    public static final int TIMER_OFF = 0;
    public static final int TIMER_3_SEC = 3;
    public static final int TIMER_10_SEC = 10;

    public static final int INTERNAL = 1;

    /**
     * RINGER_MODE_NULL (-1) sits beside the three real modes and is part of RINGER_MODE_VALUES.
     */
    public static final int RINGER_MODE_NULL = -1;
    public static final int RINGER_MODE_NONE = 0;
    public static final int RINGER_MODE_PRIORITY = 1;
    public static final int RINGER_MODE_ALL = 2;

    public static final int FOCUS_MODE_AUTO = 0;
    public static final int FOCUS_MODE_MANUAL = 1;

    private static final int FPS_FIXED = 0;
    private static final int FPS_ALL = 1;
    /**
     * PREFERRED_PREVIEW_FPS is the rate a chosen fps range must cover, and the fallback when no
     * frame duration is reported. MAX_PREVIEW_FPS seeds the minimum search in getOptimalFpsRange.
     * THRESHOLD_SIZE is a pixel area above which half-size picture options are added.
     */
    private static final int PREFERRED_PREVIEW_FPS = 30;
    private static final int MAX_PREVIEW_FPS = 400;
    private static final int THRESHOLD_SIZE = 8000000;

    /**
     * Separator for the lower-upper fps label built when all sizes are shown, as in 15-30.
     */
    private static final String HYPHEN = "-";

    public final static float ZOOM_DEFAULT = 1.0f;

    public static final float MANUAL_FOCUS_DEFAULT = 0.0f;

    /**
     * MODE_OTHER lies outside MODE_VALUES, and setupModeValues only lists photo and video for any
     * camera.
     */
    public static final int MODE_PHOTO = 0;
    public static final int MODE_VIDEO = 1;
    public static final int MODE_OTHER = 1000;

    public final static int MS_CAPTURE_DEFAULT_AVG_MS = 333;

    // Settings
    public final static Key<Boolean> FIRST_TIME_GALLERY_USE = new Key<>("com.motorola.camera.first_time_gallery_use", boolean.class);
    /**
     * Each key pairs a unique name with a value class; SettingsFactory supplies the Setting for
     * each, and getKey resolves names back to these keys.
     */
    public final static Key<Boolean> FIRST_TIME_CAPTURE = new Key<>("com.motorola.camera.first_capture_use", boolean.class);
    public final static Key<Boolean> FIRST_TIME_USE_FACE_FILTERS = new Key<>("com.motorola.camera.first_time_use_face_filters", boolean.class);
    public final static Key<Integer> FLASH = new Key<>("com.motorola.camera.flash", int.class);
    public final static Key<Integer> TORCH = new Key<>("com.motorola.camera.torch", int.class);
    public final static Key<Integer> FOCUS_MODE = new Key<>("com.motorola.camera.focus_mode", int.class);
    /**
     * HW_FLASH and SW_FLASH carry per-camera flash support from setupFlashHwSwSetting; FLASH and
     * TORCH are derived from them in setupFlashSetting, and handleFlash mirrors FLASH into them.
     */
    public final static Key<Integer> SW_FLASH = new Key<>("com.motorola.camera.sw_flash", int.class);
    public final static Key<Integer> HW_FLASH = new Key<>("com.motorola.camera.hw_flash", int.class);
    public final static Key<Integer> CAMERA_FACING = new Key<>("com.motorola.camera.camera_facing", int.class);
    public final static Key<Boolean> SHUTTER_TONE = new Key<>("com.motorola.camera.shutter_tone", boolean.class);
    public final static Key<Boolean> FACE_UI = new Key<>("com.motorola.camera.face_ui", boolean.class);
    public final static Key<Integer> STORAGE = new Key<>("com.motorola.camera.storage", int.class);
    public final static Key<Boolean> GEO_LOCATION_ENABLE = new Key<>("com.motorola.camera.geo_location_enable", boolean.class);
    public final static Key<Boolean> GEO_LOCATION_EULA = new Key<>("com.motorola.camera.geo_location_eula", boolean.class);
    public final static Key<Location> GEO_LOCATION = new Key<>("com.motorola.camera.geo_location", Location.class);
    public final static Key<Integer> GEO_LOCATION_STATUS = new Key<>("com.motorola.camera.geo_location_status", int.class);
    public final static Key<String> GEO_LOCATION_ADDRESS = new Key<>("com.motorola.camera.geo_location_address", String.class);
    public final static Key<Integer> TIMER = new Key<>("com.motorola.camera.timer", int.class);
    public final static Key<String> AF_CALIBRATION = new Key<>("com.motorola.camera.af_calibration", String.class);
    public final static Key<String> AWB_CALIBRATION = new Key<>("com.motorola.camera.awb_calibration", String.class);
    public final static Key<String> LENS_SHADING_CALIBRATION = new Key<>("com.motorola.camera.lens_shading_calibration", String.class);
    public final static Key<Integer> RINGER_MODE = new Key<>("com.motorola.camera.ringer_mode", int.class);
    public final static Key<Size> PICTURE_SIZE = new Key<>("com.motorola.camera.picture_size", Size.class);
    public final static Key<Size> PREVIEW_SIZE = new Key<>("com.motorola.camera.preview_size", Size.class);
    public final static Key<Boolean> SHOW_ALL_SIZES = new Key<>("com.motorola.camera.show_all_sizes", boolean.class);
    public final static Key<VideoFormat> VIDEO_SIZE = new Key<>("com.motorola.camera.video_size", VideoFormat.class);
    /**
     * AE_FPS_RANGE is the range that gets applied; the two override keys take precedence in
     * setupAeFpsRange unless they equal AE_FPS_DEFAULT.
     */
    public final static Key<Range> AE_FPS_RANGE = new Key<>("com.motorola.camera.preview_fps_range", Range.class);
    public final static Key<Range> AE_FPS_RANGE_FRNT_OVR = new Key<>("com.motorola.camera.preview_fps_range_frnt_ovr", Range.class);
    public final static Key<Range> AE_FPS_RANGE_BACK_OVR = new Key<>("com.motorola.camera.preview_fps_range_back_ovr", Range.class);
    public final static Key<Boolean> FOCUS_BRACKET = new Key<>("com.motorola.camera.focus_bracket", Boolean.class);
    public final static Key<Boolean> CAPTURE_RESULT_PLOT = new Key<>("com.motorola.camera.capture_result_plot", Boolean.class);
    public final static Key<String[]> CAPTURE_RESULT_PLOT_KEYS = new Key<>("com.motorola.camera.capture_result_plot_keys", String[].class);
    public final static Key<Point> SURFACE_SIZE = new Key<>("com.motorola.camera.surface_size", Point.class);
    public final static Key<Boolean> SCREEN_BRIGHTNESS_BUMP = new Key<>("com.motorola.camera.screen_brightness_bump", Boolean.class);
    public final static Key<Integer> MODE = new Key<>("com.motorola.camera.mode", Integer.class);
    public final static Key<Integer> MODE_SLIDER = new Key<>("com.motorola.camera.mode.slider", Integer.class);
    public final static Key<Integer> CAPTURE_ACTION = new Key<>("com.motorola.camera.capture_action", Integer.class);
    public final static Key<Boolean> CRITICAL_PERMISSION_FIRST_REQUEST = new Key<>("com.motorola.camera.critical_permission_first_request", boolean.class);
    public final static Key<Boolean> LOCATION_PERMISSION_FIRST_REQUEST = new Key<>("com.motorola.camera.location_permission_first_request", boolean.class);
    public final static Key<Boolean> AUDIO_PERMISSION_FIRST_REQUEST = new Key<>("com.motorola.camera.audio_permission_first_request", boolean.class);
    public final static Key<Integer> POST_CAPTURE_REVIEW = new Key<>("com.motorola.camera.post_capture_review", int.class);
    public final static Key<Boolean> FRONT_MIRROR = new Key<>("com.motorola.camera.front_mirror", boolean.class);
    public final static Key<Float> MANUAL_FOCUS = new Key<>("com.motorola.camera.manual_focus", float.class);
    public final static Key<Boolean> REPROC_ALLOW = new Key<>("com.motorola.camera.reproc_allow", boolean.class);
    public final static Key<Boolean> ACTIVITY_TIMEOUT = new Key<>("com.motorola.camera.activity_timeout", boolean.class);
    public final static Key<Boolean> RENDER_PREVIEW_CONTINUOUSLY = new Key<>("com.motorola.camera.render_preview_continuously", boolean.class);
    public final static Key<Integer> MS_AVG_CAPTURE_TIME = new Key<>("com.motorola.camera.ms_avg_capture_time", int.class);
    public final static Key<Integer> VIEWFINDER = new Key<>("com.motorola.camera.viewfinder", int.class);
    public final static Key<Integer> CDS_MODE = new Key<>("com.motorola.camera.cds_mode", int.class);

    public final static Location DEFAULT_LOCATION = new Location("");
    public final static Size DEFAULT_SIZE = new Size(0, 0);
    /**
     * The (0,0) range means no override in setupAeFpsRange and is never written to AE_FPS_RANGE.
     */
    public final static Range<Integer> AE_FPS_DEFAULT = new Range<>(0, 0);
    public final static Point DEFAULT_SURFACE_SIZE = new Point();
    public final static String[] DEFAULT_CAPTURE_RESULT_KEYS = new String[] {};

    /**
     * Fixed-size lists from Arrays.asList, reused as supported or allowed values across settings
     * and cameras.
     */
    public final static List<Integer> AUTO_ON_OFF = Arrays.asList(AUTO, ON, OFF);
    public final static List<Integer> AUTO_ON_TORCH_OFF = Arrays.asList(AUTO, ON, FLASH_TORCH, OFF);
    public final static List<Integer> ON_OFF = Arrays.asList(ON, OFF);
    public final static List<Integer> OFF_LIST = Arrays.asList(OFF);
    public final static List<Boolean> TRUE_FALSE = Arrays.asList(true, false);
    public final static List<Integer> STORAGE_VALUES = Arrays.asList(
            INTERNAL, EXTERNAL);
    public final static List<Integer> TIMER_VALUES = Arrays.asList(TIMER_OFF, TIMER_3_SEC, TIMER_10_SEC);
    public final static List<Integer> RINGER_MODE_VALUES = Arrays.asList(
            RINGER_MODE_NULL, RINGER_MODE_NONE, RINGER_MODE_PRIORITY, RINGER_MODE_ALL);
    public final static List<Integer> FACING_VALUES = Arrays.asList(EXTERNAL_FACING, BACK_FACING, FRONT_FACING);
    public final static List<Integer> MODE_VALUES = Arrays.asList(MODE_PHOTO, MODE_VIDEO);
    public final static List<Integer> MODE_BACK_VALUES = Arrays.asList(MODE_PHOTO, MODE_VIDEO);
    public final static List<Integer> CAPTURE_ACTION_VALUES = Arrays.asList(TAP_ANYWHERE, SHUTTER_BUTTON);
    public final static List<Integer> POST_CAPTURE_REVIEW_VALUES = Arrays.asList(POST_CAPTURE_REVIEW_OFF, POST_CAPTURE_REVIEW_3_SEC, POST_CAPTURE_REVIEW_ON);
    public final static List<Integer> FOCUS_MODE_VALUES = Arrays.asList(FOCUS_MODE_AUTO, FOCUS_MODE_MANUAL);
    public final static List<Integer> VIEWFINDER_VALUES = Arrays.asList(VIEWFINDER_DEFAULT);

    /**
     * Largest allowed difference between a preview size's aspect ratio and the requested ratio for
     * it to count as a match in getOptimalPreviewSize.
     */
    private final static Double ASPECT_TOLERANCE = 0.05;

    /**
     * Runs once through LazyLoader. It takes the settings map from SettingsFactory and indexes
     * each key by name; characteristics stay empty until processCharacteristics.
     */
    private SettingsManager()
    {
        mSettingsMap = SettingsFactory.getSettingsMap();
        for (Key key : mSettingsMap.keySet())
        {
            mSettingNameToSettingKeyMap.put(key.mName, key);
        }
    }

    /**
     * The holder class is initialized on first use, once, under the JVM's class-initialization
     * lock, so each caller gets the same instance.
     */
    private static SettingsManager getInstance()
    {
        return LazyLoader.INSTANCE;
    }

    /**
     * Order matters. Facing and capabilities come first, then the per-camera supported values.
     * Picture sizes read the persisted SHOW_ALL_SIZES value themselves because
     * applyPersistedSettings runs only later. Video values are computed after that, so they see
     * the same flag.
     */
    public static void processCharacteristics(Map<String, CameraCharacteristics> characteristicsMap)
    {
        SettingsManager is = getInstance();
        is.mCameraCharacteristicsMap = characteristicsMap;

        // Cleared so that ids absent from the new map keep no stale bitmask.
        is.mAvailableCapabilities.clear();

        setupCameraFacing();
        setupAvailableCapabilities();
        setupStorage();
        setupFlashHwSwSetting();
        setupModeValues();
        setupPictureSizeValues();
        setupCaptureActions();
        setupVideoValues();
        setupReprocessing();

        // Settings with the same choices on each camera are filled per id here; FACE_UI is offered
        // only when the camera can report at least one face, otherwise its list is empty.
        for (String camera : is.mCameraCharacteristicsMap.keySet())
        {
            SettingsManager.setSupportedValues(camera, SettingsManager.SHUTTER_TONE, TRUE_FALSE);
            SettingsManager.setSupportedValues(camera, SettingsManager.TIMER, TIMER_VALUES);
            SettingsManager.setSupportedValues(camera, SettingsManager.GEO_LOCATION_ENABLE, TRUE_FALSE);
            SettingsManager.setSupportedValues(camera, SettingsManager.FRONT_MIRROR, TRUE_FALSE);

            int maxFaceNum = characteristicsMap.get(camera)
                    .get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
            if (maxFaceNum > 0)
            {
                SettingsManager.setSupportedValues(camera, SettingsManager.FACE_UI, TRUE_FALSE);
            }
            else
            {
                SettingsManager.setSupportedValues(camera, SettingsManager.FACE_UI, Collections.EMPTY_LIST);
            }

            SettingsManager.setSupportedValues(camera, SettingsManager.CDS_MODE, ON_OFF);
        }

        // Persisted values are read only once all supported lists exist. setupFlashSetting then
        // needs the HW and SW flash lists built earlier, resetCamera picks a facing if none was
        // persisted, and the current id follows from the resulting facing.
        applyPersistedSettings();
        setupFlashSetting();
        resetCamera();

        getInstance().mCurrentCameraId = SettingsManager.getCameraId();
    }

    /**
     * Maps the facing setting to the first matching non-mono camera id. A facing that matches no
     * branch, such as UNKNOWN_FACING, yields the empty string, while a known facing with no
     * matching camera yields null.
     */
    public static String getCameraId()
    {
        int facing = get(CAMERA_FACING).getValue();
        String cameraId = "";
        if (facing == FRONT_FACING)
        {
            cameraId = getFrontCamera();
        }
        else if (facing == BACK_FACING)
        {
            cameraId = getBackCamera();
        }
        else if (facing == EXTERNAL_FACING)
        {
            cameraId = getExternalCamera();
        }
        return cameraId;
    }

    /**
     * Encodes each camera's capability list as a bitmask by adding 1 << capability. For
     * capabilities [0, 1, 3] the sum is 1 + 2 + 8 = 11; a camera that reports none stores 0.
     */
    private static void setupAvailableCapabilities()
    {
        SettingsManager is = SettingsManager.getInstance();
        for (String id : is.mCameraCharacteristicsMap.keySet())
        {
            CameraCharacteristics characteristics = is.mCameraCharacteristicsMap.get(id);
            int[] capabilities = characteristics
                    .get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            int calculatedCapabilities = 0;

            if (capabilities == null)
            {
                capabilities = new int[] {};
            }

            for (int capability : capabilities)
            {
                calculatedCapabilities += 1 << capability;
            }
            is.mAvailableCapabilities.put(id, calculatedCapabilities);
        }
    }

    /**
     * Uses the current camera id, so that id must be a key of the map given to
     * processCharacteristics.
     */
    public static StreamConfigurationMap getStreamConfigurationMap()
    {
        return getStreamConfigurationMap(getInstance().mCurrentCameraId);
    }

    public static StreamConfigurationMap getStreamConfigurationMap(String cameraId)
    {
        return getInstance().mCameraCharacteristicsMap.get(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * Ids in the characteristics map's iteration order; empty before processCharacteristics.
     */
    public static Set<String> getCameraIds()
    {
        return getInstance().mCameraCharacteristicsMap.keySet();
    }

    public static int getNumberOfCameras()
    {
        return getInstance().mCameraCharacteristicsMap.keySet().size();
    }

    public static String getBackCamera()
    {
        return getCameraId(BACK_FACING, true);
    }

    public static String getFrontCamera()
    {
        return getCameraId(FRONT_FACING, true);
    }

    public static String getExternalCamera()
    {
        return getCameraId(EXTERNAL_FACING, true);
    }

    /**
     * Unlike getBackCamera, this matches only a back camera whose mono flag is present and equals
     * 1.
     */
    public static String getBackMonoCamera()
    {
        return getCameraId(BACK_FACING, false);
    }

    /**
     * Objects.equals treats two nulls as equal, so with no current id and no back camera this
     * returns true.
     */
    public static boolean isCurrentBackCamera()
    {
        return Objects.equals(getCurrentCameraId(), getBackCamera());
    }

    public static boolean isCurrentFrontCamera()
    {
        return Objects.equals(getCurrentCameraId(), getFrontCamera());
    }

    /**
     * Returns the first id, in map iteration order, whose lens facing equals facing. With
     * isExcludeMono, a missing or zero mono flag qualifies; without it, only a flag of exactly 1
     * does. Returns null when no camera matches.
     */
    private static String getCameraId(int facing, boolean isExcludeMono)
    {
        SettingsManager is = getInstance();
        for (String id : is.mCameraCharacteristicsMap.keySet())
        {
            CameraCharacteristics characteristics = is.mCameraCharacteristicsMap.get(id);
            int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            Byte isMonoCamera = CustomKeyHelper.safeGetCharacteristics(characteristics,
                    CustomKeyHelper.META_DATA_MONO_ONLY_KEY);
            if (lensFacing == facing
                    && ((isExcludeMono && (isMonoCamera == null || isMonoCamera == 0x0))
                        || (!isExcludeMono && isMonoCamera != null && isMonoCamera == 0x1)))
            {
                return id;
            }
        }
        return null;
    }

    /**
     * Tests one bit of the stored mask. With mask 11 and capability 3, 1 << 3 is 8 and 11 & 8 is
     * 8, so true; capability 2 gives 4, and 11 & 4 is 0, so false. Ids without a mask return
     * false.
     */
    public static boolean hasCapability(String camera, int capability)
    {
        int calculatedCapability = 1 << capability;
        Map<String, Integer> availableCapabilities = getInstance().mAvailableCapabilities;

        if (availableCapabilities != null && availableCapabilities.containsKey(camera))
        {
            return (availableCapabilities.get(camera) & calculatedCapability) == calculatedCapability;
        }
        else
        {
            if (Util.DEBUG)
            {
                Log.d(TAG, "Capabilities not found for camera id " + camera);
            }
            return false;
        }
    }

    /**
     * Stores the id first because each later step reads the current camera. applyPersistedSettings
     * runs after video, fps and mirror choices are set and before post-capture review, flash,
     * picture size and video size are checked, so those steps can replace persisted values the new
     * camera does not support.
     */
    public static void setCurrentCamera(String id)
    {
        if (Util.DEBUG)
        {
            Log.d(TAG, "setCurrentCamera: " + id);
        }
        getInstance().mCurrentCameraId = id;

        setupVideoSizeAllowedValues();
        setupAeFpsRange();
        setupFrontMirrorAllowedValues(id);
        applyPersistedSettings();
        setupPostCaptureReview();
        setupFlash();
        setupPictureSize();
        setInitialVideoSize();
        setupViewfinder();
    }

    public static String getCurrentCameraId()
    {
        return getInstance().mCurrentCameraId;
    }

    public static CameraCharacteristics getCharacteristics(String id)
    {
        return getInstance().mCameraCharacteristicsMap.get(id);
    }

    public static CameraCharacteristics getCurrentCharacteristics()
    {
        return getCharacteristics(getInstance().mCurrentCameraId);
    }

    /**
     * Returns null for a name SettingsFactory did not register.
     */
    public static Key getKey(String settingName)
    {
        return getInstance().mSettingNameToSettingKeyMap.get(settingName);
    }

    /**
     * Enables or disables flash, torch and timer for the mode, then re-runs the flash and
     * picture-size checks for the current camera.
     */
    public static void setupForMode(int mode)
    {
       enableUiSettings(mode);
       setupFlash();
       setupPictureSize();
    }

    public static Set<Key> getKeys()
    {
        return getInstance().mSettingsMap.keySet();
    }

    /**
     * Unchecked lookup: the returned type rests on the key having been registered with a matching
     * setting. Unknown keys return null here, whereas set and the value-list helpers throw.
     */
    @SuppressWarnings("unchecked")
    public static <T> Setting<T> get(Key<T> key)
    {
        return getInstance().mSettingsMap.get(key);
    }

    /**
     * FLASH goes through handleFlash so that the per-camera hardware and software flash settings
     * follow it, and PICTURE_SIZE goes through handlePictureSize; all other keys store the value
     * directly.
     */
    public static <T> void set(Key<T> key, T value)
    {
        Setting<T> setting = get(key);
        if (setting == null)
        {
            throw new RuntimeException("No setting found matching:" + key);
        }

        if (FLASH.equals(key))
        {
            handleFlash((Setting<Integer>) setting, (Integer) value);
        }
        else if (PICTURE_SIZE.equals(key))
        {
            handlePictureSize((Setting<Size>) setting, (Size) value);
        }
        else
        {
            setting.setValue(value);
        }
    }

    /**
     * Takes one list for the setting as a whole, with no camera id, unlike setSupportedValues,
     * which stores per camera.
     */
    public static <T> void setAllowedValues(Key<T> key, List<T> valueList)
    {
        Setting<T> setting = get(key);
        if (setting == null)
        {
            throw new RuntimeException("No setting found matching:" + key);
        }
        setting.setAllowedValues(valueList);
    }

    /**
     * Targets the current camera id, so one must already be set.
     */
    public static <T> void setSupportedValues(Key<T> key, List<T> valueList)
    {
        setSupportedValues(getCurrentCameraId(), key, valueList);
    }

    public static <T> void setSupportedValues(String id, Key<T> key, List<T> valueList)
    {
        Setting<T> setting = get(key);
        if (setting == null)
        {
            throw new RuntimeException("No setting found matching:" + key);
        }
        setting.setSupportedValues(id, valueList);
    }

    /**
     * Returns null instead of failing when the id has no characteristics entry.
     */
    public static <T> T getCameraCharacteristic(String id, CameraCharacteristics.Key<T> key)
    {
        CameraCharacteristics characteristics = getInstance().mCameraCharacteristicsMap.get(id);
        return characteristics != null ? characteristics.get(key) : null;
    }

    public static <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key)
    {
        return getCameraCharacteristic(getCurrentCameraId(), key);
    }

    /**
     * Each setting's persist behavior reads its stored value into the setting; this runs from
     * processCharacteristics and from each setCurrentCamera.
     */
    public static void applyPersistedSettings()
    {
        if (Util.DEBUG)
        {
            Log.d(TAG, "applyPersistedSettings");
        }
        for (Setting setting : getInstance().mSettingsMap.values())
        {
            setting.getPersistBehavior().performRead(setting);
        }
    }

    /**
     * Synchronized on the class, as clearSessionSettings is. Builds a fresh map from each
     * setting's key string to its check value; a later setting with the same key string overwrites
     * an earlier one.
     */
    public synchronized static Map<String, String> pullSettingsForCheck()
    {
        if (Util.VERBOSE)
        {
            Log.v(TAG, "storeSettingsForCheck start");
        }
        Map<String, String> map = new HashMap<>();

        for (Setting setting : getInstance().mSettingsMap.values())
        {
            String key = setting.getKey();
            String value = setting.getCheckValue();
            map.put(key, value);
            if (Util.VERBOSE)
            {
                Log.v(TAG, key + " : " + value);
            }
        }

        if (Util.VERBOSE)
        {
            Log.v(TAG, "storeSettingsForCheck stop");
        }
        return map;
    }

    /**
     * Resets the mode to photo and focus to auto at the default manual focus position, and drops
     * the cached timer and torch values.
     */
    public synchronized static void clearSessionSettings()
    {
        SettingsManager.set(SettingsManager.MODE, MODE_PHOTO);
        SettingsManager.get(SettingsManager.TIMER).clearCachedValue();
        SettingsManager.set(SettingsManager.FOCUS_MODE, FOCUS_MODE_AUTO);
        SettingsManager.set(SettingsManager.MANUAL_FOCUS, MANUAL_FOCUS_DEFAULT);
        SettingsManager.get(SettingsManager.TORCH).clearCachedValue();
    }

    /**
     * JPEG output sizes from the camera's stream configuration; the id must be in the
     * characteristics map.
     */
    public static Size[] getJpegPictureSizes(String cameraId)
    {
        CameraCharacteristics c = getInstance().mCameraCharacteristicsMap.get(cameraId);
        return c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(ImageFormat.JPEG);
    }

    /**
     * Preview sizes are those the camera can stream to a SurfaceTexture.
     */
    public static Size[] getPreviewSizes(String cameraId)
    {
        CameraCharacteristics c = getInstance().mCameraCharacteristicsMap.get(cameraId);
        return c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class);
    }

    /**
     * Acts only when the facing is UNKNOWN_FACING. It then picks front, else external, else back,
     * from the facings setupCameraFacing allowed; a persisted facing is left as it is.
     */
    public static void resetCamera()
    {
        if (Objects.equals(get(CAMERA_FACING).getValue(), UNKNOWN_FACING))
        {
            List cameras = get(CAMERA_FACING).getAllowedValues();

            if (cameras.contains(FRONT_FACING))
            {
                set(CAMERA_FACING, FRONT_FACING);
            }
            else if (cameras.contains(EXTERNAL_FACING))
            {
                set(CAMERA_FACING, EXTERNAL_FACING);
            }
            else if (cameras.contains(BACK_FACING))
            {
                set(CAMERA_FACING, BACK_FACING);
            }
        }
    }

    /**
     * Converts display rotation to degrees and combines it with sensor orientation. Front cameras
     * add, then mirror: sensor 270 at rotation 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360
     * = 0. Back cameras subtract: sensor 90 at rotation 0 gives (90 - 0 + 360) % 360 = 90.
     */
    public static int getDisplayOrientation(String cameraId)
    {
        int degrees = 0;
        switch (ARselfieApp.getInstance().getRotation())
        {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int facing = getCameraCharacteristic(cameraId, CameraCharacteristics.LENS_FACING);
        int orientation = getCameraCharacteristic(cameraId, CameraCharacteristics.SENSOR_ORIENTATION);
        if (facing == CameraCharacteristics.LENS_FACING_FRONT)
        {
            degrees = (orientation + degrees) % 360;
            return (360 - degrees) % 360;
        }
        else
        {
            return (orientation - degrees + 360) % 360;
        }
    }

    /**
     * After storing the value, mirrors it into HW_FLASH when the back camera is current, or into
     * HW_FLASH and SW_FLASH when the front camera is current; on any other camera only FLASH
     * changes.
     */
    private static void handleFlash(Setting<Integer> setting, Integer value)
    {
        setting.setValue(value);

        String front = SettingsManager.getFrontCamera();
        String back = SettingsManager.getBackCamera();
        String currentCameraId = SettingsManager.getCurrentCameraId();

        if (currentCameraId != null && currentCameraId.equals(back))
        {
            propagateFlash(SettingsManager.HW_FLASH, back, value);
        }
        else if (currentCameraId != null && currentCameraId.equals(front))
        {
            propagateFlash(SettingsManager.HW_FLASH, front, value);
            propagateFlash(SettingsManager.SW_FLASH, front, value);
        }
    }

    /**
     * Copies value into the key if the camera supports it, otherwise OFF if that is supported,
     * otherwise leaves the key unchanged. Example: ON on a front camera without hardware flash
     * leaves HW_FLASH alone, since its list is empty, and sets SW_FLASH to ON. The nested set
     * calls do not recurse, because neither key is FLASH.
     */
    private static void propagateFlash(Key key, String camera, Integer value)
    {
        Setting<Integer> nextSetting = get(key);
        List<Integer> nextAvailableFlash = nextSetting.getSupportedValues(camera);

        if (nextAvailableFlash.contains(value))
        {
            set(key, value);
        }
        else if (nextAvailableFlash.contains(OFF))
        {
            set(key, OFF);
        }
    }

    private static void handlePictureSize(Setting<Size> setting, Size value)
    {
        setting.setValue(value);
    }

    /**
     * External facing is listed only when back, front and external cameras all exist. Back plus
     * external allows only back, and a device with neither a back nor a front camera throws.
     */
    private static void setupCameraFacing()
    {
        boolean hasBackCamera = getBackCamera() != null;
        boolean hasFrontCamera = getFrontCamera() != null;
        boolean hasExternalCamera = getExternalCamera() != null;

        if (hasBackCamera && hasFrontCamera && hasExternalCamera)
        {
            setAllowedValues(SettingsManager.CAMERA_FACING, SettingsManager.FACING_VALUES);
        }
        else if (hasBackCamera && hasFrontCamera)
        {
            setAllowedValues(SettingsManager.CAMERA_FACING,
                    Arrays.asList(SettingsManager.BACK_FACING, SettingsManager.FRONT_FACING));
        }
        else if (hasBackCamera)
        {
            setAllowedValues(SettingsManager.CAMERA_FACING,
                    Collections.singletonList(SettingsManager.BACK_FACING));
        }
        else if (hasFrontCamera)
        {
            setAllowedValues(SettingsManager.CAMERA_FACING,
                    Collections.singletonList(SettingsManager.FRONT_FACING));
        }
        else
        {
            throw new RuntimeException("NO CAMERAS AVAILABLE!!!");
        }
    }

    /**
     * Registers localized labels for the two storage values, then fills supported storage from the
     * locations Storage reports.
     */
    private static void setupStorage()
    {
        ARselfieApp app = ARselfieApp.getInstance();

        Setting<Integer> setting = SettingsManager.get(SettingsManager.STORAGE);
        Resources res = app.getResources();
        setting.addValueToSummaryEntry(INTERNAL,
                res.getString(R.string.storage_location_internal));
        setting.addValueToSummaryEntry(EXTERNAL,
                res.getString(R.string.storage_location_external));
        updateStorageLocations(Storage.getInstance().getStorageLocations());
    }

    /**
     * Reapplies the available storage locations to each camera whenever the set of locations
     * changes.
     */
    public static void onStorageChanged(Set<StorageLocation> locations)
    {
        updateStorageLocations(locations);
    }

    /**
     * Keeps only available locations and sorts them, so INTERNAL (1) comes before EXTERNAL (2);
     * each camera gets the same list, which is empty when no location is available.
     */
    private static void updateStorageLocations(Set<StorageLocation> locations)
    {
        List<Integer> availableStorage = new ArrayList<>();

        for (StorageLocation location : locations)
        {
            if (location.isAvailable())
            {
                availableStorage.add(location.getLocation());
            }
        }
        availableStorage.sort(Comparator.naturalOrder());

        for (String camera : getCameraIds())
        {
            setSupportedValues(camera, SettingsManager.STORAGE, availableStorage);
        }
    }

    /**
     * Computes supported video formats for each camera from its own characteristics.
     */
    private static void setupVideoValues()
    {
        SettingsManager is = SettingsManager.getInstance();
        for (String cameraId : SettingsManager.getCameraIds())
        {
            CameraCharacteristics characteristics = is.mCameraCharacteristicsMap.get(cameraId);
            setupVideoSizeValues(cameraId, characteristics);
        }
    }

    /**
     * Stores the formats in reverse VideoFormat.SIZE_COMPARATOR order.
     */
    private static void setupVideoSizeValues(String id, CameraCharacteristics characteristics)
    {
        List<VideoFormat> sizeList = getNormalVideoFormats(id, characteristics);
        Collections.sort(sizeList, Collections.reverseOrder(VideoFormat.SIZE_COMPARATOR));
        SettingsManager.setSupportedValues(id, SettingsManager.VIDEO_SIZE, sizeList);
    }

    /**
     * Allowed video formats come from the current camera's supported list, filtered unless all
     * sizes are shown, and each one gets a summary label.
     */
    private static void setupVideoSizeAllowedValues()
    {
        ARselfieApp app = ARselfieApp.getInstance();

        List<VideoFormat> videoSizeList = getNormalVideoAllowedFormats(getCurrentCameraId());

        setAllowedValues(SettingsManager.VIDEO_SIZE, videoSizeList);

        for (VideoFormat videoSize : videoSizeList)
        {
            SettingsManager.get(SettingsManager.VIDEO_SIZE).addValueToSummaryEntry(
                videoSize, getVideoResolutionString(app, videoSize));
        }

        if (Util.VERBOSE)
        {
            Log.v(TAG, "supported video: " + SettingsManager.get(SettingsManager.VIDEO_SIZE)
                    .getSupportedValues(SettingsManager.getCurrentCameraId()));

            Log.v(TAG, "allowed video: " + videoSizeList);
        }
    }

    /**
     * Picks a label resource by exact size match. UHD_4K carries only the fps text, and the two
     * 360 sizes carry no fps; the others carry height and fps. Any unmatched size uses the SD
     * label.
     */
    private static String getVideoResolutionString(Context context, VideoFormat vf)
    {
        Resources resources = context.getResources();
        if (vf.mVideoSize.equals(VideoFormat.UHD_4K))
        {
            return String.format(resources.getString(R.string.video_res_UHD_4K),
                                 getFpsString(vf));
        }
        else if (vf.mVideoSize.equals(VideoFormat.EQU_4K))
        {
            return resources.getString(R.string.video_res_360_UHD_4K);
        }
        else if (vf.mVideoSize.equals(VideoFormat.FHD))
        {
            return String.format(resources.getString(R.string.video_res_FHD),
                    Integer.toString(vf.mVideoSize.getHeight()),
                    getFpsString(vf));
        }
        else if (vf.mVideoSize.equals(VideoFormat.EQU_FHD))
        {
            return String.format(resources.getString(R.string.video_res_360_FHD),
                    Integer.toString(vf.mVideoSize.getHeight()));
        }
        else if (vf.mVideoSize.equals(VideoFormat.HD))
        {
            return String.format(resources.getString(R.string.video_res_HD),
                    Integer.toString(vf.mVideoSize.getHeight()),
                    getFpsString(vf));
        }
        else if (vf.mVideoSize.equals(VideoFormat.QHD))
        {
            return String.format(resources.getString(R.string.video_res_QHD),
                    Integer.toString(vf.mVideoSize.getHeight()),
                    getFpsString(vf));
        }
        else if (vf.mVideoSize.equals(VideoFormat.VGA))
        {
            return String.format(resources.getString(R.string.video_res_VGA),
                    Integer.toString(vf.mVideoSize.getHeight()),
                    getFpsString(vf));
        }
        else
        {
            return String.format(resources.getString(R.string.video_res_SD),
                    Integer.toString(vf.mVideoSize.getHeight()),
                    getFpsString(vf));
        }
    }

    /**
     * With SHOW_ALL_SIZES on, a 15 to 30 range reads 15-30; otherwise only the upper bound, 30, is
     * shown.
     */
    private static String getFpsString(VideoFormat vf)
    {
        String format = "";
        if (get(SHOW_ALL_SIZES).getValue())
        {
            format = String.valueOf(vf.mVideoCaptureRate.getLower()) +
                    HYPHEN + String.valueOf(vf.mVideoCaptureRate.getUpper());
        }
        else
        {
            format = Integer.toString(vf.mVideoCaptureRate.getUpper());
        }
        return format;
    }

    /**
     * Pairs each usable recorder size with each AE target fps range that both the sensor and an
     * AVC encoder can sustain. Sizes are all recorder sizes when SHOW_ALL_SIZES is on, otherwise
     * those VideoHelper allows. A range is kept when its upper bound is at most the size's maximum
     * frame rate and it lies inside the encoder's rate range. Example: max rate 30 and encoder
     * range 0 to 60 keep 15-30 and 30-30 but drop 60-60.
     */
    private static List<VideoFormat> getNormalVideoFormats(String cameraId, CameraCharacteristics characteristics)
    {
        List<VideoFormat> formats = new ArrayList<>();

        StreamConfigurationMap map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = map.getOutputSizes(MediaRecorder.class);
        Range<Integer>[] fpsRanges =
                characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        // Without recorder sizes or AE fps ranges there is nothing to pair, so the result is
        // empty.
        if (outputSizes == null || fpsRanges == null)
        {
            return formats;
        }

        List<Size> allowedSizes = new ArrayList<>();
        if (SettingsManager.get(SHOW_ALL_SIZES).getValue())
        {
            allowedSizes = Arrays.asList(outputSizes);
        }
        else
        {
            List<Size> allowedVideoSizes = VideoHelper.getAllowedVideoSizes(false);
            for (Size size : outputSizes)
            {
                if (allowedVideoSizes.contains(size))
                {
                    allowedSizes.add(size);
                }
            }
        }

        // One maximum rate per allowed size, from the recorder stream's frame and stall durations.
        int[] maxFrameRates = new int[allowedSizes.size()];
        for (int i = 0; i < allowedSizes.size(); i++)
        {
            maxFrameRates[i] = getMaxFrameRate(map, MediaRecorder.class, allowedSizes.get(i));
        }

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo avcEncoders[] = codecList.getCodecInfos();
        MediaCodecInfo avcEncoder1 = null;
        for (int i = 0; i < allowedSizes.size(); i++)
        {
            Size size = allowedSizes.get(i);
            int maxFrameRate = maxFrameRates[i];
            // Sizes for which no AVC encoder handles the dimensions are skipped entirely.
            String encoderName = codecList.findEncoderForFormat(MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, size.getWidth(), size.getHeight()));
            if (encoderName == null)
            {
                continue;
            }
            for (MediaCodecInfo avcEncoder : avcEncoders)
            {
                if (encoderName.equals(avcEncoder.getName()))
                {
                    avcEncoder1 = avcEncoder;
                }
            }
            MediaCodecInfo.VideoCapabilities videoCaps = avcEncoder1.getCapabilitiesForType(
                MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
            Range<Double> videoRateRange = videoCaps
                    .getSupportedFrameRatesFor(size.getWidth(), size.getHeight());
            // The encoder's fractional rate bounds are truncated to whole fps before the
            // containment test.
            Range<Integer> fpsRange = new Range<>(videoRateRange.getLower().intValue(),
                videoRateRange.getUpper().intValue());
            for (Range<Integer> fps : fpsRanges)
            {
                if (fps.getUpper() <= maxFrameRate && fpsRange.contains(fps))
                {
                    formats.add(new VideoFormat(size, fps));
                }
            }
        }

        return formats;
    }

    /**
     * Sums the minimum frame and stall durations in nanoseconds and inverts the total: 33,333,333
     * ns is 0.033333333 s, giving about 30.0, floored to 30. A zero sum falls back to
     * PREFERRED_PREVIEW_FPS.
     */
    private static int getMaxFrameRate(StreamConfigurationMap map, Class klass, Size size)
    {
        long minFrameDuration = map.getOutputMinFrameDuration(klass, size) +
                                map.getOutputStallDuration(klass, size);

        if (minFrameDuration == 0)
        {
            // No frame duration reported; assume the preferred fps.
            return PREFERRED_PREVIEW_FPS;
        }
        else
        {
            return (int) Math.floor((1.0F / (minFrameDuration / 1000000000.0F)));
        }
    }

    /**
     * SHOW_ALL_SIZES copies each supported format; otherwise VideoHelper filters a non-empty list.
     * An empty supported list yields an empty result.
     */
    private static List<VideoFormat> getNormalVideoAllowedFormats(String cameraId)
    {
        boolean showAllSizes = get(SHOW_ALL_SIZES).getValue();
        List<VideoFormat> supportedFormats = (List<VideoFormat>) get(VIDEO_SIZE).getSupportedValues(cameraId);
        List<VideoFormat> formats = new ArrayList<>();

        if (showAllSizes)
        {
            formats.addAll(supportedFormats);
        }
        else if (supportedFormats.size() > 0)
        {
            List<VideoFormat> filteredVideoFormats = VideoHelper.getVideoFormats(supportedFormats);
            formats.addAll(filteredVideoFormats);
        }

        return formats;
    }

    /**
     * A front camera with a hardware flash gets hardware choices including torch and no software
     * flash; without one it gets software auto/on/off instead. The back camera gets hardware
     * auto/on/off when it has a flash, and never a software flash.
     */
    private static void setupFlashHwSwSetting()
    {
        String frontCameraId = getFrontCamera();
        String backCameraId = getBackCamera();

        if (frontCameraId != null)
        {
            boolean hasFlash = (boolean) getCameraCharacteristic(frontCameraId,
                    CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(frontCameraId, HW_FLASH,
                    hasFlash ? AUTO_ON_TORCH_OFF : Collections.EMPTY_LIST);
            setSupportedValues(frontCameraId, SW_FLASH,
                    hasFlash ? Collections.EMPTY_LIST : AUTO_ON_OFF);
        }

        if (backCameraId != null)
        {
            boolean hasFlash = getCameraCharacteristic(backCameraId,
                    CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(backCameraId, HW_FLASH,
                    hasFlash ? AUTO_ON_OFF : Collections.EMPTY_LIST);
            setSupportedValues(backCameraId, SW_FLASH, Collections.EMPTY_LIST);
        }
    }

    /**
     * Must follow setupFlashHwSwSetting, since FLASH and TORCH depend on whether the HW_FLASH and
     * SW_FLASH lists are non-empty. Torch appears only with a hardware flash, so a front camera
     * with only a software flash offers auto/on/off for FLASH and no torch.
     */
    private static void setupFlashSetting()
    {
        String frontCameraId = getFrontCamera();
        String backCameraId = getBackCamera();

        if (frontCameraId != null)
        {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(frontCameraId).size() > 0;
            boolean hasSwFlash = get(SW_FLASH).getSupportedValues(frontCameraId).size() > 0;

            setSupportedValues(frontCameraId, FLASH,
                    hasHwFlash ? AUTO_ON_TORCH_OFF :
                            (hasSwFlash ? AUTO_ON_OFF : Collections.EMPTY_LIST));
            setSupportedValues(frontCameraId, TORCH,
                    hasHwFlash ? ON_OFF : Collections.EMPTY_LIST);
        }
        if (backCameraId != null)
        {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backCameraId).size() > 0;
            setSupportedValues(backCameraId, FLASH,
                    hasHwFlash ? AUTO_ON_OFF : Collections.EMPTY_LIST);
            setSupportedValues(backCameraId, TORCH,
                    hasHwFlash ? ON_OFF : Collections.EMPTY_LIST);
        }
    }

    /**
     * Each camera found here, including a back mono one, supports both photo and video.
     */
    private static void setupModeValues()
    {
        String frontCameraId = getFrontCamera();
        String backCameraId = getBackCamera();
        String backMonoCameraId = getBackMonoCamera();
        String externalCameraId = getExternalCamera();

        if (frontCameraId != null)
        {
            setSupportedValues(frontCameraId, MODE, Arrays.asList(MODE_PHOTO, MODE_VIDEO));
        }

        if (backCameraId != null)
        {
            setSupportedValues(backCameraId, MODE, Arrays.asList(MODE_PHOTO, MODE_VIDEO));
        }

        if (backMonoCameraId != null)
        {
            setSupportedValues(backMonoCameraId, MODE, Arrays.asList(MODE_PHOTO, MODE_VIDEO));
        }

        if (externalCameraId != null)
        {
            setSupportedValues(externalCameraId, MODE, Arrays.asList(MODE_PHOTO, MODE_VIDEO));
        }
    }

    /**
     * Only front and back cameras get capture actions here; external and mono cameras get none.
     */
    private static void setupCaptureActions()
    {
        String frontCameraId = getFrontCamera();
        String backCameraId = getBackCamera();

        if (frontCameraId != null)
        {
            setSupportedValues(getFrontCamera(), CAPTURE_ACTION, Arrays.asList(TAP_ANYWHERE, SHUTTER_BUTTON));
        }

        if (backCameraId != null)
        {
            setSupportedValues(getBackCamera(), CAPTURE_ACTION, Arrays.asList(TAP_ANYWHERE, SHUTTER_BUTTON));
        }
    }

    /**
     * Reprocessing is offered as true/false only where SettingsHelper reports support; otherwise
     * the supported list is empty.
     */
    private static void setupReprocessing()
    {
        String frontCameraId = getFrontCamera();
        String backCameraId = getBackCamera();

        if (frontCameraId != null)
        {
            List<Boolean> states = SettingsHelper.isReprocessingSupported(frontCameraId) ? TRUE_FALSE
                    : Collections.emptyList();
            setSupportedValues(frontCameraId, REPROC_ALLOW, states);
        }

        if (backCameraId != null)
        {
            List<Boolean> states = SettingsHelper.isReprocessingSupported(backCameraId) ? TRUE_FALSE
                    : Collections.emptyList();
            setSupportedValues(backCameraId, REPROC_ALLOW, states);
        }
    }

    /**
     * Allows only the default viewfinder and resets the value to it whenever the current value
     * differs.
     */
    private static void setupViewfinder()
    {
        List<Integer> viewfinderStates = new ArrayList<>();
        viewfinderStates.add(VIEWFINDER_DEFAULT);
        setAllowedValues(VIEWFINDER, viewfinderStates);

        if (!viewfinderStates.contains(get(VIEWFINDER).getValue()))
        {
            set(VIEWFINDER, viewfinderStates.get(0));
        }
    }

    /**
     * Passes the current camera's preview sizes to PreviewSize.transformFrom, then stores a fixed
     * 640 by 640 preview size if PreviewSize.isValid accepts it, and throws otherwise.
     */
    public static void setupPreviewSize(StreamRequest streamRequest)
    {
        PreviewSize.transformFrom(Arrays.asList(getPreviewSizes(getCurrentCameraId())));
        Point point = get(SURFACE_SIZE).getValue();

        PreviewSize optimal = new PreviewSize(640, 640);
        if (!PreviewSize.isValid(optimal))
        {
            throw new RuntimeException("No usable preview size found!");
        }

        set(PREVIEW_SIZE, new Size(optimal.width, optimal.height));
    }

    /**
     * Reads SHOW_ALL_SIZES from persistence first, because processCharacteristics calls this
     * before applyPersistedSettings. With the flag on, a camera supports all its JPEG sizes;
     * otherwise it supports the closest size PictureSizeHelper finds per aspect ratio, plus half
     * sizes when the biggest pick is large.
     */
    private static void setupPictureSizeValues()
    {
        Setting<Boolean> settingShowAllSizes = get(SHOW_ALL_SIZES);
        settingShowAllSizes.getPersistBehavior().performRead(settingShowAllSizes);

        for (String cameraId : getCameraIds())
        {
            List<Size> pictureSizes = new ArrayList<>();
            List<Size> supportedSizes =
                    Arrays.asList(SettingsManager.getJpegPictureSizes(cameraId));

            if (get(SHOW_ALL_SIZES).getValue())
            {
                pictureSizes.addAll(supportedSizes);
            }
            else
            {
                Size wideSize = PictureSizeHelper.getPictureSize(supportedSizes,
                        PreviewSize.AspectRatio.HD_WIDESCREEN, Integer.MAX_VALUE, ComparisonType.CLOSEST);
                Size normalSize = PictureSizeHelper.getPictureSize(supportedSizes,
                        PreviewSize.AspectRatio.STANDARD, Integer.MAX_VALUE, ComparisonType.CLOSEST);
                Size squareSize = PictureSizeHelper.getPictureSize(supportedSizes,
                        PreviewSize.AspectRatio.SQUARE, Integer.MAX_VALUE, ComparisonType.CLOSEST);
                Size equSize = PictureSizeHelper.getPictureSize(supportedSizes,
                        PreviewSize.AspectRatio.EQUIRECTANGULAR, Integer.MAX_VALUE, ComparisonType.CLOSEST);

                // Picks that SizeUtility.isSizeValid rejects are left out, so a camera may list
                // fewer than four main sizes.
                if (SizeUtility.isSizeValid(wideSize))
                {
                    pictureSizes.add(wideSize);
                }
                if (SizeUtility.isSizeValid(normalSize))
                {
                    pictureSizes.add(normalSize);
                }
                if (SizeUtility.isSizeValid(squareSize))
                {
                    pictureSizes.add(squareSize);
                }
                if (SizeUtility.isSizeValid(equSize))
                {
                    pictureSizes.add(equSize);
                }

                // Largest area among the wide, standard and square picks. An area of 12,000,000,
                // for example, exceeds THRESHOLD_SIZE of 8,000,000, so half-size options are
                // added.
                Integer maxPictureSize = Collections.max(
                        Arrays.asList(SizeUtility.getArea(wideSize), SizeUtility.getArea(normalSize),
                                SizeUtility.getArea(squareSize)));

                if (maxPictureSize > THRESHOLD_SIZE)
                {
                    Size wideHalfSize = PictureSizeHelper.getHalfPictureSize(supportedSizes, wideSize,
                            PreviewSize.AspectRatio.HD_WIDESCREEN);
                    if (SizeUtility.isSizeValid(wideHalfSize))
                    {
                        pictureSizes.add(wideHalfSize);
                    }

                    Size normalHalfSize = PictureSizeHelper.getHalfPictureSize(supportedSizes,
                            normalSize, PreviewSize.AspectRatio.STANDARD);
                    if (SizeUtility.isSizeValid(normalHalfSize))
                    {
                        pictureSizes.add(normalHalfSize);
                    }

                    Size squareHalfSize = PictureSizeHelper.getHalfPictureSize(supportedSizes,
                            squareSize, PreviewSize.AspectRatio.SQUARE);
                    if (SizeUtility.isSizeValid(squareHalfSize))
                    {
                        pictureSizes.add(squareHalfSize);
                    }

                    Size equHalfSize = PictureSizeHelper.getHalfPictureSize(supportedSizes,
                            squareSize, PreviewSize.AspectRatio.EQUIRECTANGULAR);
                    if (SizeUtility.isSizeValid(equHalfSize))
                    {
                        pictureSizes.add(equHalfSize);
                    }
                }
            }
            // The list may hold the same size more than once; setupPictureAllowedValues removes
            // the repeats.
            setSupportedValues(cameraId, PICTURE_SIZE, pictureSizes);
        }
    }

    /**
     * A LinkedHashSet drops repeated sizes while keeping first-seen order, so a size picked for
     * two aspect ratios is allowed and labeled once. Labels depend on whether the camera's largest
     * JPEG size has the standard aspect ratio.
     */
    private static void setupPictureAllowedValues()
    {
        LinkedHashSet<Size> pictureSizes = new LinkedHashSet<>();
        Setting<Size> settingPictureSize = get(PICTURE_SIZE);

        pictureSizes.addAll(settingPictureSize.getSupportedValues(getCurrentCameraId()));

        setAllowedValues(PICTURE_SIZE, new ArrayList(pictureSizes));

        boolean isStandardAspectRatio = PreviewSize.isAspectRatio(getMaxResolution(getCurrentCameraId()),
                PreviewSize.AspectRatio.STANDARD);
        for (Size pictureSize : pictureSizes)
        {
            settingPictureSize.addValueToSummaryEntry(pictureSize,
                    PictureSizeHelper.getResolutionString(pictureSize, isStandardAspectRatio));
        }
    }

    /**
     * Keeps the persisted picture size only when the current camera supports it; otherwise it
     * selects the camera's largest JPEG size through set.
     */
    private static void setupPictureSize()
    {
        setupPictureAllowedValues();

        String cameraId = getCurrentCameraId();
        List<Size> pictureSizes = get(PICTURE_SIZE).getSupportedValues(cameraId);
        Size pictureSize = get(PICTURE_SIZE).getPersistBehavior().getPersistedValue();

        if (pictureSize == null || pictureSizes == null || !pictureSizes.contains(pictureSize))
        {
            PreviewSize maxResolution = getMaxResolution(cameraId);
            pictureSize = new Size(maxResolution.width, maxResolution.height);
            set(PICTURE_SIZE, pictureSize);
        }
    }

    /**
     * Leaves VIDEO_SIZE unchanged when the current camera has no allowed formats.
     */
    private static void setInitialVideoSize()
    {
        VideoFormat initialVideoFormat = getInitialVideoValue(VIDEO_SIZE);
        if (initialVideoFormat != null)
        {
            set(VIDEO_SIZE, initialVideoFormat);
        }
    }

    /**
     * Walks the allowed formats in list order. For entries larger than FHD at 30 fps, FHD at 60
     * and FHD at 30: the first becomes the fallback, FHD at 60 replaces it because it is within
     * FHD area but above 30 fps, and FHD at 30 wins and stops the walk. An entry with VGA's area
     * stops the walk at once, so it wins only if reached first. If nothing qualifies, the last
     * entry within FHD area is returned, else the first entry.
     */
    private static VideoFormat getInitialVideoValue(Key<VideoFormat> key)
    {
        String cameraId = getCurrentCameraId();
        List<VideoFormat> allowedVideos = get(key).getAllowedSupportedValues(cameraId);

        if (allowedVideos.size() == 0)
        {
            return null;
        }

        VideoFormat persistedVideo = get(key).getPersistBehavior().getPersistedValue();
        if (persistedVideo != null && allowedVideos.contains(persistedVideo))
        {
            return persistedVideo;
        }

        // no usable persisted value: prefer VGA, else the first format up to FHD at preferred fps
        VideoFormat defaultVideoFormat = null;
        int maxDefaultSize = SizeUtility.getArea(VideoFormat.FHD);
        int minDefaultSize = SizeUtility.getArea(VideoFormat.VGA);
        for (VideoFormat format : allowedVideos)
        {
            if (defaultVideoFormat == null)
            {
                defaultVideoFormat = format;
            }
            if (format.getArea() == minDefaultSize)
            {
                defaultVideoFormat = format;
                break;
            }
            if (format.getArea() <= maxDefaultSize) {
                if (VIDEO_SIZE.mName.equals(key.mName)
                        && format.mVideoCaptureRate.getUpper().intValue() <= PREFERRED_PREVIEW_FPS) {
                    defaultVideoFormat = format;
                    break;
                }
                defaultVideoFormat = format;
            }
        }
        return defaultVideoFormat;
    }

    /**
     * Restricts FLASH to OFF as its only allowed value. The current value is kept if the current
     * camera's allowed supported list contains it; otherwise it becomes OFF when that list has
     * OFF. HW_FLASH, and on the front camera SW_FLASH too, then receive the value read at the
     * start through propagateFlash.
     */
    private static void setupFlash()
    {
        // flash is only allowed to be off
        setAllowedValues(SettingsManager.FLASH, Collections.singletonList(OFF));

        Setting<Integer> setting = get(SettingsManager.FLASH);
        Integer value = setting.getValue();
        List<Integer> allowedFlash = setting.getAllowedSupportedValues(getCurrentCameraId());
        if (allowedFlash.contains(value))
        {
            setting.setValueFromPersist(value);
        }
        else if (allowedFlash.contains(FLASH_OFF))
        {
            setting.setValueFromPersist(FLASH_OFF);
        }

        String front = getFrontCamera();
        String current = getCurrentCameraId();

        if (current != null)
        {
            propagateFlash(HW_FLASH, current, value);
            if (current.equals(front))
            {
                propagateFlash(SW_FLASH, current, value);
            }
        }
    }

    /**
     * Starts with flash and timer enabled and torch disabled; video mode then disables flash and
     * timer as well. Modes other than photo and video keep that starting state.
     */
    private static void enableUiSettings(int mode)
    {
        get(FLASH).enableAllowed(true /* enable */);
        get(TORCH).enableAllowed(false /* enable */);
        get(TIMER).enableAllowed(true /* enable */);

        switch (mode)
        {
            case MODE_PHOTO:
                get(TORCH).enableAllowed(false);
                break;
            case MODE_VIDEO:
                get(FLASH).enableAllowed(false);
                get(TIMER).enableAllowed(false);
                break;
        }
    }

    /**
     * Chooses by height against a target short side. The first pass keeps only sizes whose aspect
     * ratio is within ASPECT_TOLERANCE of the request's ratio and takes the height closest to the
     * target. If none match, a second pass ignores the ratio. Ties keep the earlier size because
     * the comparison is strict. A null list returns null.
     */
    public static PreviewSize getOptimalPreviewSize(Point size,
                                                    List<PreviewSize> supportedPreviewSizes,
                                                    StreamRequest streamRequest)
    {
        double minDiff = Double.MAX_VALUE;
        PreviewSize optimalSize = null;
        PreviewSize targetSize = new PreviewSize(size);

        if (Util.DEBUG)
        {
            Log.d(TAG, "target preview: " + streamRequest + " " + targetSize.toString());
        }

        // Try to find an size match aspect ratio and size
        if (supportedPreviewSizes == null)
        {
            return null;
        }

        // short side to match: the request's max size, else the target, capped at 1080
        int shortSize = Math.min(SizeUtility.isSizeValid(streamRequest.mMaxSize) ?
                streamRequest.mMaxSize.getHeight() :
                (targetSize.getMin() <= 0) ? targetSize.height : targetSize.getMin(), 1080);

        // Example: with no valid max size and a target whose getMin is 1440, the short side is
        // capped to 1080. Among ratio matches with heights 720, 1080 and 1440, 1080 wins with a
        // difference of 0.
        for (PreviewSize size1 : supportedPreviewSizes)
        {
            if (Util.DEBUG)
            {
                Log.d(TAG, "supported preview size: " + size1.toString()
                    +", aspect ratio: "+ size1.getAspectRatio());
            }

            if (Math.abs(size1.getAspectRatio() - streamRequest.mRatio) <= ASPECT_TOLERANCE)
            {
                if (Math.abs(size1.height - shortSize) < minDiff)
                {
                    optimalSize = size1;
                    minDiff = Math.abs(size1.height - shortSize);
                }
            }
        }
        // The fallback takes the nearest height regardless of ratio, so any non-empty list yields
        // a size.
        if (optimalSize == null)
        {
            if (Util.DEBUG)
            {
                Log.d(TAG, "No preview size match the aspect ratio");
            }
            minDiff = Double.MAX_VALUE;
            for (PreviewSize size2 : supportedPreviewSizes)
            {
                if (Math.abs(size2.height - shortSize) < minDiff)
                {
                    optimalSize = size2;
                    minDiff = Math.abs(size2.height - shortSize);
                }
            }
        }

        if (Util.DEBUG)
        {
            if (optimalSize != null)
            {
                Log.d(TAG, String.format("Optimal preview size is %sx%s", optimalSize.width,
                        optimalSize.height));
            }
            else
            {
                Log.w(TAG, "optimalSize == null");
            }
        }
        return optimalSize;
    }

    /**
     * When the front camera is current it uses the front override; any other camera uses the back
     * override. An override equal to AE_FPS_DEFAULT means none, so the best of the current
     * camera's AE target ranges is used instead. AE_FPS_RANGE is written only with a non-null,
     * non-default range.
     */
    public static void setupAeFpsRange()
    {
        Range fpsRange;

        String cameraId = getFrontCamera();
        boolean fdBoost = (cameraId != null && cameraId.equals(getCurrentCameraId()));
        if(fdBoost)
        {
            fpsRange = get(SettingsManager.AE_FPS_RANGE_FRNT_OVR).getValue();
        }
        else
        {
            fpsRange = get(SettingsManager.AE_FPS_RANGE_BACK_OVR).getValue();
        }

        if (SettingsManager.AE_FPS_DEFAULT.equals(fpsRange))
        {
            Range<Integer>[] rangeTmp = getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            fpsRange = getOptimalFpsRange(rangeTmp);
        }
        if (fpsRange != null && !SettingsManager.AE_FPS_DEFAULT.equals(fpsRange))
        {
            set(SettingsManager.AE_FPS_RANGE, fpsRange);
        }
    }

    /**
     * Mirroring can be turned on only for the front camera; other cameras allow only false.
     */
    private static void setupFrontMirrorAllowedValues(String cameraId)
    {
        String frontCameraId = SettingsManager.getFrontCamera();
        boolean isFront = frontCameraId != null && frontCameraId.equals(cameraId);
        setAllowedValues(SettingsManager.FRONT_MIRROR, isFront ? TRUE_FALSE : Collections.singletonList(false));
    }

    /**
     * Supports only OFF for the current camera and forces the value to OFF. setCurrentCamera runs
     * this after applyPersistedSettings, so a persisted review value does not survive a camera
     * switch.
     */
    private static void setupPostCaptureReview()
    {
        Setting<Integer> setting = get(POST_CAPTURE_REVIEW);
        List<Integer> supportedValues = Collections.singletonList(POST_CAPTURE_REVIEW_OFF);
        SettingsManager.setSupportedValues(POST_CAPTURE_REVIEW, supportedValues);
        setting.setValueFromPersist(POST_CAPTURE_REVIEW_OFF);
    }

    /**
     * Sorts the camera's JPEG sizes with SizeUtility.SizeComparator and returns the last one;
     * Arrays.sort reorders the array that getJpegPictureSizes returned, in place.
     */
    public static PreviewSize getMaxResolution(String cameraId)
    {
        // get all the jpeg sizes
        Size[] supportedPictureSizes = SettingsManager.getJpegPictureSizes(cameraId);
        Arrays.sort(supportedPictureSizes, new SizeUtility.SizeComparator());
        Size biggest = supportedPictureSizes[supportedPictureSizes.length - 1];
        return new PreviewSize(biggest);
    }

    /**
     * gets the optimal fps range based on the available camera fps ranges
     * @param ranges array of camera fps ranges
     * @return optimal fps range
     */
    public static Range<Integer> getOptimalFpsRange(Range<Integer>[] ranges)
    {
        // Null or empty input logs an error and returns null.
        if ((ranges == null) || (ranges.length == 0))
        {
            Log.e(TAG, "No supported frame rates returned!");
            return null;
        }

        // Find the lowest min fps among the ranges that contain PREFERRED_PREVIEW_FPS.

        int minWinningFps = MAX_PREVIEW_FPS;
        // Example: for [15,30], [15,60] and [30,30], each range covers 30 and the lowest lower
        // bound is 15; the second loop then picks [15,60], which has the largest upper bound among
        // ranges starting at 15. If no range covers 30, minWinningFps stays at MAX_PREVIEW_FPS,
        // and a range is chosen only if one starts at exactly that value.
        for (Range<Integer> range : ranges)
        {
            int rangeMinFps = range.getLower();
            int rangeMaxFps = range.getUpper();
            if ((rangeMaxFps >= PREFERRED_PREVIEW_FPS) &&
                    (rangeMinFps <= PREFERRED_PREVIEW_FPS) &&
                    (rangeMinFps < minWinningFps))
            {
                minWinningFps = rangeMinFps;
            }
        }

        // From the min acceptable fps, select the range with largest max fps range.
        int minIndex = -1;
        int largestRange = 0;
        for (int i = 0; i < ranges.length; i++)
        {
            Range<Integer> range = ranges[i];
            int rangeMinFps = range.getLower();
            int rangeMaxFps = range.getUpper();
            if (rangeMinFps == minWinningFps)
            {
                // The strict comparison keeps the first range when two share the same upper bound.
                if (largestRange < rangeMaxFps)
                {
                    largestRange = rangeMaxFps;
                    minIndex = i;
                }
            }
        }

        if (minIndex >= 0)
        {
            return ranges[minIndex];
        }
        else
        {
            Log.e(TAG, "Can't find an appropriate frame rate range!");
            return null;
        }
    }

    /**
     * Holder for the single instance; see getInstance.
     */
    private static final class LazyLoader
    {
        private static final SettingsManager INSTANCE = new SettingsManager();
    }

    /**
     * Match rule passed to PictureSizeHelper; this class only passes CLOSEST.
     */
    public static enum ComparisonType
    {
        CLOSEST,
        GREATER_THAN_OR_EQUAL,
    }
}
