package com.motorola.camera.settings;

import com.motorola.camera.R;
import com.motorola.camera.VideoFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SettingsFactory
{
    static Map<SettingsManager.Key, Setting> getSettingsMap()
    {
        // A fresh HashMap is built on each call, so callers never share or mutate one another's
        // map.
        Map<SettingsManager.Key, Setting> settingsMap = new HashMap<>();

        addSetting(settingsMap, SettingsManager.FIRST_TIME_GALLERY_USE, true, 1, SettingsManager.TRUE_FALSE);
        addSetting(settingsMap, SettingsManager.FIRST_TIME_CAPTURE, true, 1, SettingsManager.TRUE_FALSE);
        addSetting(settingsMap, SettingsManager.FIRST_TIME_USE_FACE_FILTERS, true, 1,
                SettingsManager.TRUE_FALSE);

        // Eleven arguments select the overload with selected icons. The four arrays line up with
        // AUTO_ON_TORCH_OFF by position, so adding or reordering a value means editing every array
        // in the same order.
        addSetting(settingsMap, SettingsManager.FLASH, Integer.valueOf(2), 2,
            SettingsManager.AUTO_ON_TORCH_OFF, new int[]{R.string.setting_auto, R.string.setting_on,
            R.string.setting_torch, R.string.setting_off}, new int[]{54,
            59, 63, 57}, new int[]{
            56, 60, 64,
            58}, new int[]{R.string.setting_auto_flash_on,
            R.string.setting_flash_on, R.string.setting_flash_torch,
            R.string.setting_auto_flash_off}, R.string.setting_flash_dialog_title,
            Setting.UpdateType.PARAM);
        // Two values, so each resource array here must hold at least two entries in ON_OFF order.
        addSetting(settingsMap, SettingsManager.TORCH, Integer.valueOf(0), 2,
            SettingsManager.ON_OFF, new int[]{R.string.setting_on, R.string.setting_off},
            new int[]{63, 61},
            new int[]{64, 62},
            new int[]{R.string.setting_flash_on, R.string.setting_auto_flash_off},
            R.string.setting_flash_dialog_title, Setting.UpdateType.PARAM);

        // Nine arguments select the overload without a dialog title, which forwards -1. Both
        // values deliberately share the same icon id.
        addSetting(settingsMap, SettingsManager.SHUTTER_TONE, true, 1, SettingsManager.TRUE_FALSE,
                new int[]{R.string.setting_true, R.string.setting_false},
                new int[]{83, 83}, null,
                Setting.UpdateType.NONE);

        // allowedValues is null, so the menu text ids are never read and this setting gets no
        // resource entries.
        addSetting(settingsMap, SettingsManager.FRONT_MIRROR, Boolean.valueOf(false), 1,
                null, new int[]{R.string.setting_true, R.string.setting_false}, null, null,
                Setting.UpdateType.NONE);

        // The PERMISSION_CHECK update type is stored on the setting alongside the two storage
        // values.
        addSetting(settingsMap, SettingsManager.STORAGE, Integer.valueOf(1), 1,
                SettingsManager.STORAGE_VALUES, new int[]{R.string.storage_location_internal,
                R.string.storage_location_external},
                new int[]{ 84, 84 }, null,
                R.string.setting_storage_dialog_title, Setting.UpdateType.PERMISSION_CHECK);

        addSetting(settingsMap, SettingsManager.GEO_LOCATION_ENABLE, Boolean.valueOf(false), 1,
                SettingsManager.TRUE_FALSE, new int[]{R.string.setting_true, R.string.setting_false},
                new int[]{65, 65}, null,
                Setting.UpdateType.NONE);

        // Three timer values, so every array needs at least three entries in TIMER_VALUES order.
        // The toast array is null, so no toast entries are added.
        addSetting(settingsMap, SettingsManager.TIMER, Integer.valueOf(0), 2, SettingsManager.TIMER_VALUES,
                new int[]{R.string.setting_topbar_timer_off, R.string.second_3,
                R.string.second_10}, new int[]{89, 85,
                87}, new int[]{90, 86,
                88}, null, R.string.setting_timer_dialog_title,
                Setting.UpdateType.NONE);

        // Both arrays follow the order of MODE_BACK_VALUES. Index 0 is the normal mode, matching
        // SettingsHelper treating mode 0 as photo.
        addSetting(settingsMap, SettingsManager.MODE, Integer.valueOf(0),
                0, SettingsManager.MODE_BACK_VALUES, new int[]{R.string.setting_mode_normal,
                R.string.setting_mode_video}, new int[]{25, 26}, null,
                Setting.UpdateType.NONE);

        // Menu text is null, so only the two icon maps are filled. The dialog title 0 is not the
        // -1 sentinel and is set as given.
        addSetting(settingsMap, SettingsManager.MODE_SLIDER, Integer.valueOf(0),
                0, SettingsManager.MODE_BACK_VALUES, null,
                new int[]{25, 26},
                new int[]{25, 26},
                null, 0, Setting.UpdateType.NONE);

        // Three labels must match the length of CAPTURE_ACTION_VALUES. No icons or toasts are
        // attached.
        addSetting(settingsMap, SettingsManager.CAPTURE_ACTION, Integer.valueOf(1), 1,
                SettingsManager.CAPTURE_ACTION_VALUES, new int[]{ R.string.main_setting_sub_item_tap_anywhere,
                R.string.main_setting_sub_item_shutter_button,
                R.string.main_setting_sub_item_mod_camera_button_only},
                null, null,
                Setting.UpdateType.NONE);

        // Every value and resource argument is null, so the setting carries only its default,
        // flags and update type.
        addSetting(settingsMap, SettingsManager.VIDEO_SIZE, VideoFormat.EMPTY, 2,
                null, null, null, null, Setting.UpdateType.PARAM_AND_RESTART);

        addSetting(settingsMap, SettingsManager.GEO_LOCATION_EULA, Boolean.valueOf(false), 1,
                SettingsManager.TRUE_FALSE);

        // The two-argument-after-key form picks the overload that takes flags but no allowed
        // values.
        addSetting(settingsMap, SettingsManager.GEO_LOCATION, SettingsManager.DEFAULT_LOCATION, 0);
        addSetting(settingsMap, SettingsManager.GEO_LOCATION_STATUS, Integer.valueOf(0), 0);
        addSetting(settingsMap, SettingsManager.GEO_LOCATION_ADDRESS, "", 0);
        addSetting(settingsMap, SettingsManager.AF_CALIBRATION, "", 0);
        addSetting(settingsMap, SettingsManager.AWB_CALIBRATION, "", 0);
        addSetting(settingsMap, SettingsManager.LENS_SHADING_CALIBRATION, "", 0);

        addSetting(settingsMap, SettingsManager.PICTURE_SIZE, SettingsManager.DEFAULT_SIZE, 2,
            null, null, null, null, Setting.UpdateType.PARAM_AND_RESTART);

        // The null list is typed as List, which selects the allowed-values overload. That overload
        // skips null, so the result matches the flags-only form.
        addSetting(settingsMap, SettingsManager.PREVIEW_SIZE, SettingsManager.DEFAULT_SIZE, 0, null);
        addSetting(settingsMap, SettingsManager.SHOW_ALL_SIZES, Boolean.valueOf(false), 1,
            SettingsManager.TRUE_FALSE);

        addSetting(settingsMap, SettingsManager.SW_FLASH, Integer.valueOf(2), 0,
            SettingsManager.AUTO_ON_OFF);
        addSetting(settingsMap, SettingsManager.HW_FLASH, Integer.valueOf(2), 0,
            SettingsManager.AUTO_ON_TORCH_OFF);

        addSetting(settingsMap, SettingsManager.AE_FPS_RANGE, SettingsManager.AE_FPS_DEFAULT, 0, null);
        addSetting(settingsMap, SettingsManager.AE_FPS_RANGE_FRNT_OVR, SettingsManager.AE_FPS_DEFAULT, 0, null);
        addSetting(settingsMap, SettingsManager.AE_FPS_RANGE_BACK_OVR, SettingsManager.AE_FPS_DEFAULT, 0, null);

        addSetting(settingsMap, SettingsManager.CAPTURE_RESULT_PLOT, Boolean.valueOf(false),
                1, SettingsManager.TRUE_FALSE);
        addSetting(settingsMap, SettingsManager.CAPTURE_RESULT_PLOT_KEYS, SettingsManager.DEFAULT_CAPTURE_RESULT_KEYS,
                1, null);
        addSetting(settingsMap, SettingsManager.CRITICAL_PERMISSION_FIRST_REQUEST, true,
                1, SettingsManager.TRUE_FALSE);
        addSetting(settingsMap, SettingsManager.LOCATION_PERMISSION_FIRST_REQUEST, true,
                1, SettingsManager.TRUE_FALSE);
        addSetting(settingsMap, SettingsManager.AUDIO_PERMISSION_FIRST_REQUEST, true,
                1, SettingsManager.TRUE_FALSE);
        // -1 lies outside the usual choices, and the allowed values are still stored from
        // RINGER_MODE_VALUES.
        addSetting(settingsMap, SettingsManager.RINGER_MODE, Integer.valueOf(-1),
                1, SettingsManager.RINGER_MODE_VALUES);
        addSetting(settingsMap, SettingsManager.FACE_UI, true, 1, SettingsManager.TRUE_FALSE);
        addSetting(settingsMap, SettingsManager.CAMERA_FACING, Integer.valueOf(-1), 0, SettingsManager.FACING_VALUES);
        addSetting(settingsMap, SettingsManager.FOCUS_BRACKET, false, 1, SettingsManager.TRUE_FALSE);
        addSetting(settingsMap, SettingsManager.SURFACE_SIZE, SettingsManager.DEFAULT_SURFACE_SIZE, 0);
        addSetting(settingsMap, SettingsManager.SCREEN_BRIGHTNESS_BUMP, true, 1,
                SettingsManager.TRUE_FALSE);

        // Default 3 is non-zero, which SettingsHelper.isPostCaptureReview reads as enabled while
        // in photo mode.
        addSetting(settingsMap, SettingsManager.POST_CAPTURE_REVIEW, Integer.valueOf(3),
                1, SettingsManager.POST_CAPTURE_REVIEW_VALUES,
                null, null, null, Setting.UpdateType.PARAM_AND_RESTART);

        addSetting(settingsMap, SettingsManager.REPROC_ALLOW, true, 1, SettingsManager.TRUE_FALSE);
        addSetting(settingsMap, SettingsManager.ACTIVITY_TIMEOUT, true, 1, SettingsManager.TRUE_FALSE);
        addSetting(settingsMap, SettingsManager.RENDER_PREVIEW_CONTINUOUSLY, false, 1, SettingsManager.TRUE_FALSE);
        // The default is stored as an Integer, and readers cast it back as such.
        addSetting(settingsMap, SettingsManager.MS_AVG_CAPTURE_TIME, Integer.valueOf(333), 2);
        addSetting(settingsMap, SettingsManager.FOCUS_MODE, 0, 1, SettingsManager.FOCUS_MODE_VALUES);
        // The float literal autoboxes to Float, so the generic type of this Setting is Float, not
        // Double.
        addSetting(settingsMap, SettingsManager.MANUAL_FOCUS, 0.0f, 1);
        addSetting(settingsMap, SettingsManager.VIEWFINDER, Integer.valueOf(0), 2,
            SettingsManager.VIEWFINDER_VALUES);
        addSetting(settingsMap, SettingsManager.CDS_MODE, Integer.valueOf(0), 2, SettingsManager.ON_OFF);

        return settingsMap;
    }

    /* Use this method to add a setting without any values and flags.
     *
     * @param map HashMap to be added to
     * @param key key for the map
     * @param value default value for the map
     */
    private static <T> void addSetting(Map<SettingsManager.Key, Setting> map, SettingsManager.Key key, T value) {
        // Map.put replaces any Setting already stored under the same key, so a later registration
        // of a key wins.
        map.put(key, new Setting<>(key.mName, value));
    }

    /* Use this method to add a setting without values.
     *
     * @param map HashMap to be added to
     * @param key key for the map
     * @param value default value for the map
     * @param flags flags that describes property of the setting
     */
    private static <T> void addSetting(Map<SettingsManager.Key, Setting> map, SettingsManager.Key key, T value,
                                       int flags) {
        map.put(key, new Setting<>(key.mName, value, flags));
    }

    /* Use this method to add a setting without UI but with values.
     *
     * @param map HashMap to be added to
     * @param key key for the map
     * @param value default value for the map
     * @param flags flags that describes property of the setting
     * @param allowedValues allowed values for this setting
     */
    private static <T> void addSetting(Map<SettingsManager.Key, Setting> map, SettingsManager.Key key, T value,
                                       int flags,
                                       List<T> allowedValues) {
        // Without allowed values, the Setting keeps whatever allowed-value state its constructor
        // gives it.
        Setting<T> setting = new Setting<>(key.mName, value, flags);
        if(null != allowedValues) {
            setting.setAllowedValues(allowedValues);
        }

        map.put(key, setting);
    }

    /* Use this method to add a toggle setting both UI and values.
     *
     * @param map HashMap to be added to
     * @param key key for the map
     * @param value default value for the map
     * @param flags flags that describes property of the setting
     * @param allowedValues allowed values for this setting
     * @param selectedMenuTextIds string id resource for the menu settings array
     * @param unselectedIconIds unselected icon resource for the menu settings array
     * @param selectedToastTextIds string id resource for the toast settings array
     * @param type UpdateType
     */
    private static <T> void addSetting(Map<SettingsManager.Key, Setting> map, SettingsManager.Key key, T value,
                                       int flags,
                                       List<T> allowedValues,
                                       int[] selectedMenuTextIds,
                                       int[] unselectedIconIds,
                                       int[] selectedToastTextIds,
                                       Setting.UpdateType type) {

        addSetting(map, key, value, flags, allowedValues, selectedMenuTextIds, unselectedIconIds,
                selectedToastTextIds, -1, type);
    }

    /* Use this method to add a toggle setting both UI and values.
     *
     * @param map HashMap to be added to
     * @param key key for the map
     * @param value default value for the map
     * @param flags flags that describes property of the setting
     * @param allowedValues allowed values for this setting
     * @param selectedMenuTextIds string id resource for the menu settings array
     * @param unselectedIconIds unselected icon resource for the menu settings array
     * @param selectedToastTextIds string id resource for the toast settings array
     * @param settingDialogTitleId string id resource for the dialog title
     * @param type UpdateType
     */
    private static <T> void addSetting(Map<SettingsManager.Key, Setting> map, SettingsManager.Key key, T value,
                                       int flags,
                                       List<T> allowedValues,
                                       int[] selectedMenuTextIds,
                                       int[] unselectedIconIds,
                                       int[] selectedToastTextIds,
                                       int settingDialogTitleId,
                                       Setting.UpdateType type) {

        addSetting(map, key, value, flags, allowedValues, selectedMenuTextIds, unselectedIconIds,
                null, selectedToastTextIds, settingDialogTitleId, type);
    }

    /* Use this method to add a toggle setting both UI and values.
     *
     * @param map HashMap to be added to
     * @param key key for the map
     * @param value default value for the map
     * @param flags flags that describes property of the setting
     * @param allowedValues allowed values for this setting
     * @param selectedMenuTextIds string id resource for the menu settings array
     * @param unselectedIconIds unselected icon resource for the menu settings array
     * @param selectedIconIds selected icon resource for the menu settings array
     * @param selectedToastTextIds string id resource for the toast settings array
     * @param settingDialogTitleId string id resource for the dialog title
     * @param type UpdateType
     */
    private static <T> void addSetting(Map<SettingsManager.Key, Setting> map, SettingsManager.Key key, T value,
                                       int flags,
                                       List<T> allowedValues,
                                       int[] selectedMenuTextIds,
                                       int[] unselectedIconIds,
                                       int[] selectedIconIds,
                                       int[] selectedToastTextIds,
                                       int settingDialogTitleId,
                                       Setting.UpdateType type) {
        Setting<T> setting = new Setting<>(key.mName, value, flags);
        if(null != allowedValues) {
            // Arrays passed here are indexed by position in allowedValues, so each non-null array
            // must be at least as long as that list or the loop throws
            // ArrayIndexOutOfBoundsException. A null array is skipped. When allowedValues is null,
            // no array is read at all.
            setting.setAllowedValues(allowedValues);

            // Entries are keyed by the allowed value itself, so a duplicate value in the list
            // overwrites the entries written for its earlier position.
            for (int i = 0; i < allowedValues.size(); i++) {
                T allowedValue = allowedValues.get(i);

                if(null != selectedMenuTextIds) {
                    setting.addValueToResourceEntry(allowedValue, selectedMenuTextIds[i]);
                }

                if(null != unselectedIconIds) {
                    setting.addValueToIconEntry(allowedValue, unselectedIconIds[i]);
                }

                if(null != selectedIconIds) {
                    setting.addValueToSelectedIconEntry(allowedValue, selectedIconIds[i]);
                }

                if(null != selectedToastTextIds) {
                    setting.addValueToToastResourceEntry(allowedValue, selectedToastTextIds[i]);
                }
            }
        }

        // -1 is the "no dialog title" sentinel supplied by the shorter overloads. Any other value,
        // including 0, is passed on to the setting.
        if(settingDialogTitleId != -1) {
            setting.setSettingDialogTitle(settingDialogTitleId);
        }

        setting.setUpdateType(type);
        map.put(key, setting);
    }

    /*
    * Use this method to add a complex setting with UI and values.
    *
    * @param map HashMap to be added to
    * @param key key for the map
    * @param value default value for the map
    * @param flags flags that describes property of the setting
    * @param allowedValues allowed values for this setting
    * @param type update type
    * @param selectedMenuTextIds string id resource for the menu settings array
    * @param unselectedIconIds unselected icon resource for the menu settings array
    * @param selectedIconIds selected icon resource for the menu settings array
    */
    private static <T> void addSetting(Map<SettingsManager.Key, Setting> map, SettingsManager.Key key, T value,
                                       int flags,
                                       List<T> allowedValues,
                                       Setting.UpdateType type,
                                       int[] selectedMenuTextIds,
                                       int[] unselectedIconIds,
                                       int[] selectedIconIds) {
        // Unlike the toggle overloads, none of the three arrays is null-checked. Once
        // allowedValues is non-null, all three must be non-null and at least as long as the list.
        Setting<T> setting = new Setting<>(key.mName, value, flags);
        if( null != allowedValues){
            setting.setAllowedValues(allowedValues);

            for (int i = 0; i < allowedValues.size(); i++) {
                T allowedValue = allowedValues.get(i);
                setting.addValueToSetMediaEntry(allowedValue, new SettingMedia(selectedMenuTextIds[i],
                        unselectedIconIds[i], selectedIconIds[i]));
            }
        }
        setting.setUpdateType(type);
        map.put(key, setting);
    }
}
