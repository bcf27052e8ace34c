package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base class for camera settings.
 */
public class Setting<T>
{
    public static final String REGEX_COMMA = ",";
    public static final String PARAM_AUTO_VALUE = "auto";
    public static final String PARAM_ON_VALUE = "on";
    public static final String PARAM_OFF_VALUE = "off";

    /**
     * Describes what the camera must do when this setting changes, from nothing to updating
     * parameters plus restarting or closing.
     */
    public enum UpdateType
    {
        NONE,
        PARAM,
        PARAM_AND_RESTART,
        PARAM_AND_ROI,
        PARAM_ROI_AND_CLOSE,
        PERMISSION_CHECK,
    }

    public static final int UNDEFINED_NAME = -1;
    private static final String TAG = Setting.class.getSimpleName();

    /**
     * The key from the persistent store
     */
    private final String mKey;

    /**
     * The UI's name of the setting
     */
    private int mSettingNameRes = UNDEFINED_NAME;

    /**
     * The UI's name for the Dialog that will display the setting
     */
    private int mSettingDialogTitleRes = UNDEFINED_NAME;

    /**
     * List of values that are supported by the camera device per camera;
     * Immutable per camera
     */
    private Map<String, List<T>> mSupportedValues = new HashMap<>();

    /**
     * List of values that are allowed to display
     */
    private List<T> mAllowedValues = Collections.emptyList();

    /**
     * The Resource String Id to use for to display a setting's value
     */
    private Map<T,Integer> mValueToResMap = new HashMap<>();

    /**
     * The summary String to use for Accessibility to announce a setting's value
     */
    private Map<T,String> mValueToSummeryMap = new HashMap<>();

    /**
     * The Toast Resource String Id to use for to display a setting's value
     */
    private Map<T,Integer> mValueToToastResMap = new HashMap<>();

    /**
     * The media to use for a setting's value
     */
    private Map<T, SettingMedia> mValueToSetMediaMap = new HashMap<>();

    /**
     * The Object that will deal with how this setting will be persisted
     */
    private PersistBehavior<T> mPersistBehavior = PersistBehavior.VOID_PERSIST_BEHAVIOR;

    /**
     * The icon to use for a setting's value
     */
    private Map<T,Integer> mIconMap = new HashMap<>();

    /**
     * The selected icon to use for a setting's value
     */
    private Map<T,Integer> mSelectedIconMap = new HashMap<>();

    /**
     * The icon to use when the current value has no icon
     */
    private int mDefaultIcon = -1;

    /**
     * The Setting's default value
     */
    private T mDefaultValue;

    /**
     * The Setting's value
     */
    private T mValue;

    /**
     * The type of persist (PERSIST_NONE - 0, PERSIST - 1, PERSIST_PER_CAMERA - 2)
     */
    private final int mPersistType;

    /**
     * Shows if setting can be updated on the camera preference
     */
    private UpdateType mUpdateType = UpdateType.NONE;

    /**
     * Indicate if setting is enabled
     */
    private boolean mEnabled = true;

    public static final int PERSIST_NONE = 0;
    public static final int PERSIST = 1;
    public static final int PERSIST_PER_CAMERA = 2;

    private static final Boolean[] BOOLEAN_ARRAY = { Boolean.TRUE, Boolean.FALSE };
    private static final String[] AUTO_ON_OFF_ARRAY = { PARAM_AUTO_VALUE,
                                                        PARAM_ON_VALUE, PARAM_OFF_VALUE };
    private static final String[] AUTO_OFF_ARRAY = { PARAM_AUTO_VALUE, PARAM_OFF_VALUE };

    /** Common lists of values that preference UI items can use */
    protected static final List<Boolean> BOOLEAN_LIST =
                                              Collections.unmodifiableList(Arrays.asList(BOOLEAN_ARRAY));
    protected static final List<String> AUTO_ON_OFF_LIST =
                                              Collections.unmodifiableList(Arrays.asList(AUTO_ON_OFF_ARRAY));
    protected static final List<String> AUTO_OFF_LIST =
                                              Collections.unmodifiableList(Arrays.asList(AUTO_OFF_ARRAY));


    /**
     * @param key - key from persistent store.
     * @param persistType - The type of persist
     */
    Setting(final String key, final T defaultValue, final int persistType)
    {
        mKey = key;
        mDefaultValue = defaultValue;
        mValue = defaultValue;
        mPersistType = persistType;
        // The persist behavior is picked from the runtime type of the default value, so mValue
        // must already be assigned.
        setupPersist(persistType);
    }

    /**
     * @param key - key from persistent store.
     */
    Setting(final String key, final T defaultValue)
    {
        this(key, defaultValue, PERSIST_NONE);
    }

    /**
     * Create the persist behavior for a setting.
     * There will be a type of PersistBehavior for each type of setting used
     *
     * @param persistType - none, persist or per camera
     */
    private void setupPersist(final int persistType)
    {
        // Any persist type other than PERSIST or PERSIST_PER_CAMERA keeps the no-op behavior.
        if((PERSIST == persistType) || (PERSIST_PER_CAMERA == persistType))
        {
            boolean perCamera = (PERSIST_PER_CAMERA == persistType);

            if(mValue instanceof String) {
                setPersistBehavior(new PersistStringBehavior(perCamera));
            } else if(mValue instanceof Integer) {
                setPersistBehavior(new PersistIntegerBehavior(perCamera));
            } else if(mValue instanceof Boolean) {
                setPersistBehavior(new PersistBooleanBehavior(perCamera));
            } else if(mValue instanceof Size) {
                setPersistBehavior(new PersistSizeBehavior(perCamera));
            } else if(mValue instanceof VideoFormat) {
                setPersistBehavior(new PersistVideoFormatBehavior(perCamera));
            } else if(mValue instanceof Long) {
                setPersistBehavior(new PersistLongBehavior(perCamera));
            } else if(mValue instanceof Float) {
                setPersistBehavior(new PersistFloatBehavior(perCamera));
            } else if(mValue instanceof String[]) {
                setPersistBehavior(new PersistStringArrayBehavior(perCamera));
            } else {
                // A null default with a persist type set lands here, and getClass() then throws a
                // NullPointerException instead.
                throw new RuntimeException("Requesting to persist a setting of an unknown type:" +
                        mValue.getClass().getSimpleName());
            }
        }
    }

    /**
     * Set the PersistBehavior for a Setting
     *
     * @param behavior - The specific PersistBehavior (i.e. PersistStringBehavior, etc.)
     */
    private void setPersistBehavior(final PersistBehavior behavior)
    {
        mPersistBehavior = behavior;
    }

    /**
     * For public visibility protected add a value to it's associated resource entry
     * for display
     * @param value The setting's specific value
     * @param stringResourceID String ID
     */
    void addValueToResourceEntry(final T value, final Integer stringResourceID)
    {
        mValueToResMap.put(value, stringResourceID);
    }

    /**
     * For public visibility protected add a value to it's associated summary entry
     * for accessibility to announce
     * @param value The setting's specific value
     * @param summeryText String text
     */
    void addValueToSummaryEntry(final T value, final String summeryText)
    {
        mValueToSummeryMap.put(value, summeryText);
    }

    /**
     * For public visibility protected add a value to it's associated toast resource entry
     * for display
     * @param value The setting's specific value
     * @param toastStringResourceID String ID
     */
    void addValueToToastResourceEntry(final T value, final Integer toastStringResourceID)
    {
        mValueToToastResMap.put(value, toastStringResourceID);
    }

    /**
     * For public visibility protected add a value to it's associated Icon entry
     * for display
     * @param value The setting's specific value
     * @param icon Icon for value
     */
    void addValueToIconEntry(final T value, final Integer icon)
    {
        mIconMap.put(value, icon);
    }

    /**
     * For public visibility protected add a value to it's associated Selected Icon entry
     * for display
     * @param value The setting's specific value
     * @param icon Icon for value
     */
    void addValueToSelectedIconEntry(final T value, final Integer icon)
    {
        mSelectedIconMap.put(value, icon);
    }

    /**
     * For public visibility protected add a value to it's associated SetMedia entry
     * for display
     * @param value The setting's specific value
     * @param setMedia Media for value
     */
    void addValueToSetMediaEntry(final T value, final SettingMedia setMedia)
    {
        mValueToSetMediaMap.put(value, setMedia);
    }

    /**
     * For public visibility protected set the name of the setting
     * @param settingNameResId String for name of the setting
     */
    void setSettingName(final int settingNameResId)
    {
        mSettingNameRes = settingNameResId;
    }

    /**
     * For public visibility protected set the name of the dialog for the setting
     * @param settingDialogTitleResId String for name of the setting
     */
    void setSettingDialogTitle(final int settingDialogTitleResId)
    {
        mSettingDialogTitleRes = settingDialogTitleResId;
    }

    /**
     * For public visibility protected set the update type of the setting
     * @param updateType UpdateType of this setting
     */
    void setUpdateType(final UpdateType updateType)
    {
        mUpdateType = updateType;
    }

    /**
     * For public visibility protected enable allowed list
     * @param enabled if Setting allowed values are enabled
     */
    void enableAllowed(boolean enabled)
    {
        mEnabled = enabled;
    }

    /**
     * Get the key to the persistent store.
     *
     * @return The key to the persistent store
     */
    public String getKey()
    {
        return mKey;
    }

    /**
     * Get the value
     *
     * @return The value
     */
    @Nullable public T getValue() { return mValue; }

    /**
     * Get the default value
     *
     * @return The default value
     */
    @Nullable public T getDefaultValue() { return mDefaultValue; }

    /**
     * Get the setting name. Used when displayed as a list item.
     * @return setting's name String resource id
     */
    public int getSettingName()
    {
        return mSettingNameRes;
    }

    /**
     * Get the setting dialog title. Used when displayed as Dialog.
     * @return setting's dialog title String resource id
     */
    public int getSettingDialogTitle()
    {
        return mSettingDialogTitleRes;
    }

    /**
     * For public visibility, protected set the list of supported values for the camera device
     * @param cameraId - id of camera.
     * @param supportedValues The list of supported values
     */
    void setSupportedValues(final String cameraId, final List<T> supportedValues)
    {
        if(supportedValues != null)
        {
            mSupportedValues.put(cameraId, supportedValues);
        } else
        {
            // A null list is stored as empty, so the camera id is still recorded and appears in
            // toString and isSupportedByEitherCamera.
            mSupportedValues.put(cameraId, Collections.<T>emptyList());
        }
    }

    /**
     * For public visibility, protected set the list of allowed values for a setting
     * @param allowedValues The list of allowed values
     */
    void setAllowedValues(final List<T> allowedValues)
    {
        if(allowedValues != null)
        {
            mAllowedValues = allowedValues;
        } else
        {
            mAllowedValues = Collections.emptyList();
        }
    }

    /**
     * Get the list of values that are supported by a camera
     *
     * @param cameraId - id of camera.
     * @return The list of supported values or an empty list
     * if none.
     */
    @NonNull
    public List<T> getSupportedValues(final String cameraId)
    {
        List<T> list = mSupportedValues.get(cameraId);
        return list == null ? Collections.<T>emptyList() : list;
    }

    /**
     * Get the list of values that are allowed to display
     *
     * @return The list of allowed values or an empty list if none.
     */
    @NonNull
    public List<T> getAllowedValues()
    {
        // A disabled setting reports no allowed values, which also empties every
        // allowed-and-supported list.
        return mEnabled ? mAllowedValues : Collections.<T>emptyList();
    }

    /**
     * Get the list of values that are allowed and supported for the current camera.
     *
     * @return The list of supported values or an empty list
     * if none.
     */
    @NonNull
    public List<T> getAllowedSupportedValues(String cameraId)
    {
        // A new list is built each time so retainAll does not alter the stored supported list; the
        // order is that of the supported values.
        List<T> allowedSupportedValues = new ArrayList<>();
        allowedSupportedValues.addAll(getSupportedValues(cameraId));
        allowedSupportedValues.retainAll(getAllowedValues());
        return allowedSupportedValues;
    }

    /**
     * Get the Allowed and Supported Strings list of the setting for the current camera.
     *
     * @param cameraId - id of camera.
     * @return The list of Supported Strings or an empty list if none.
     */
    @NonNull
    public List<Integer> getAllowedSupportedStrings(String cameraId)
    {
        return getStringsForValues(getAllowedSupportedValues(cameraId));
    }

    /**
     * Get the Allowed and Supported String list of the setting for the current camera.
     *
     * @param cameraId - id of camera.
     * @return The list of Supported String or an empty list if none.
     */
    @NonNull
    public List<String> getAllowedSupportedSummaryStrings(String cameraId)
    {
        return getSummaryStringsForValues(getAllowedSupportedValues(cameraId));
    }

    /**
     * Get the Allowed and Supported Toast Strings list of the setting for the current camera.
     *
     * @param cameraId - id of camera.
     * @return The list of Supported Strings or an empty list if none.
     */
    @NonNull
    public List<Integer> getAllowedSupportedToastStrings(String cameraId)
    {
        return getToastStringsForValues(getAllowedSupportedValues(cameraId));
    }

    /**
     * Get the Allowed and Supported Icons list of the setting for the current camera.
     *
     * @param cameraId - id of camera.
     * @return The list of Supported Icons or an empty list if none.
     */
    @NonNull
    public List<Integer> getAllowedSupportedIcons(String cameraId)
    {
        return getIconsForValues(getAllowedSupportedValues(cameraId));
    }

    /**
     * Get the Allowed and Supported Select Icons list of the setting for the current camera.
     *
     * @param cameraId - id of camera.
     * @return The list of Supported Icons or an empty list if none.
     */
    @NonNull
    public List<Integer> getAllowedSupportedSelectedIcons(String cameraId)
    {
        return getSelectedIconsForValues(getAllowedSupportedValues(cameraId));
    }


    /**
     * Get the Allowed String arrayList of the setting for the current camera.
     *
     * @return The list of Allowed Strings or an empty list if none.
     */
    @NonNull
    public List<Integer> getAllowedStrings()
    {
        return getStringsForValues(getAllowedValues());
    }

    /**
     * Get the Allowed String list of the setting for the current camera.
     *
     * @return The list of Allowed String or an empty list if none.
     */
    @NonNull
    public List<String> getAllowedSummaryStrings()
    {
        return getSummaryStringsForValues(getAllowedValues());
    }

    /**
     * Get the Allowed Toast String arrayList of the setting for the current camera.
     *
     * @return The list of Allowed Strings or an empty list if none.
     */
    @NonNull
    public List<Integer> getAllowedToastStrings()
    {
        return getToastStringsForValues(getAllowedValues());
    }

    /**
     * Get the Allowed Icons arrayList of the setting for the current camera.
     *
     * @return The list of Allowed Icons or an empty list if none.
     */
    @NonNull
    public List<Integer> getAllowedIcons()
    {
        return getIconsForValues(getAllowedValues());
    }

    /**
     * Get the Allowed Selected Icons arrayList of the setting for the current camera.
     *
     * @return The list of Allowed Icons or an empty list if none.
     */
    @NonNull
    public List<Integer> getAllowedSelectedIcons()
    {
        return getSelectedIconsForValues(getAllowedValues());
    }

    /**
     * Get the Strings list of the setting for the camera.
     *
     * @param cameraId - id of camera.
     * @return The list of Strings or an empty list if none.
     */
    @NonNull
    public List<Integer> getSupportedStrings(String cameraId)
    {
        return getStringsForValues(getSupportedValues(cameraId));
    }

    /**
     * Get the Strings list of the setting for the camera.
     *
     * @param cameraId - id of camera.
     * @return The list of Strings or an empty list if none.
     */
    @NonNull
    public List<String> getSupportedSummaryStrings(String cameraId)
    {
        return getSummaryStringsForValues(getSupportedValues(cameraId));
    }

    /**
     * Get the Toast Strings list of the setting for the camera.
     *
     * @param cameraId - id of camera.
     * @return The list of Strings or an empty list if none.
     */
    @NonNull
    public List<Integer> getSupportedToastStrings(String cameraId)
    {
        return getToastStringsForValues(getSupportedValues(cameraId));
    }

    /**
     * Get the Icons list of the setting for the camera.
     *
     * @param cameraId - id of camera.
     * @return The list of Icons or an empty list if none.
     */
    @NonNull
    public List<Integer> getSupportedIcons(String cameraId)
    {
        return getIconsForValues(getSupportedValues(cameraId));
    }

    @NonNull
    private List<Integer> getStringsForValues(final List<T> values) {
        List<Integer> strings = new ArrayList<>(values.size());
        for (T value : values)
        {
            // A value with no mapping adds null, so the result always has the same length and
            // order as the values.
            strings.add(mValueToResMap.get(value));
        }
        return strings;
    }

    @NonNull
    private List<String> getSummaryStringsForValues(final List<T> values) {
        List<String> summaries = new ArrayList<>(values.size());
        for (T value : values)
        {
            summaries.add(mValueToSummeryMap.get(value));
        }
        return summaries;
    }

    @NonNull
    private List<Integer> getToastStringsForValues(final List<T> values) {
        List<Integer> strings = new ArrayList<>(values.size());
        for (T value : values)
        {
            strings.add(mValueToToastResMap.get(value));
        }
        return strings;
    }

    @NonNull
    private List<Integer> getIconsForValues(final List<T> values) {
        List<Integer> strings = new ArrayList<>(values.size());
        for (T value : values)
        {
            strings.add(mIconMap.get(value));
        }
        return strings;
    }

    @NonNull
    private List<Integer> getSelectedIconsForValues(final List<T> values) {
        List<Integer> strings = new ArrayList<>(values.size());
        for (T value : values)
        {
            strings.add(mSelectedIconMap.get(value));
        }
        return strings;
    }

    public SettingMedia getSetMediaForValue(final T value) {
        return mValueToSetMediaMap.get(value);
    }

    public Integer getDefaultIcon()
    {
        // Falls back to mDefaultIcon, which is -1 unless setDefaultIcon was called, when the
        // current value has no icon.
        return mIconMap.get(mValue) == null ? mDefaultIcon:mIconMap.get(mValue);
    }

    public void setDefaultIcon(int defaulticon)
    {
        mDefaultIcon = defaulticon;
    }

    /**
     * Gets the position of the current value in the allowed and supported list.
     *
     * @param displayStringList the allowed and supported display strings list
     * @return The position of current value in the list or -1 if not present
     */
    public int getAllowedSupportedPos(List<Integer> displayStringList)
    {
        boolean found = false;
        int pos = 0;
        // Positions are matched by display string resource, so two values sharing a resource map
        // to the first one listed.
        Integer displayString = mValueToResMap.get(mValue);
        for(Integer dispString : displayStringList)
        {
            // A null entry in the list throws here; a null displayString simply never matches.
            if(dispString.equals(displayString))
            {
                found = true;
                break;
            }
            pos++;
        }

        //Not found in the allowed list return not found
        if(!found)
        {
            return -1;
        }

        return pos;
    }

    /**
     * For public visibility protected set the value
     * @param value to set
     */
    void setValue(final T value)
    {
        setValuePriv(value);
        // The value is written back after setValuePriv, so the store gets the value just set;
        // setValueFromPersist skips this to avoid rewriting what was just read.
        mPersistBehavior.performWrite(this, mValue);
    }

    /**
     * For public visibility protected set the value from the persist
     * @param value to set
     */
    void setValueFromPersist(final T value)
    {
        setValuePriv(value);
    }

    /**
     * The common basic set value private method
     * @param value to set
     */
    private void setValuePriv(final T value)
    {
        if(Util.DEBUG)
        {
            Log.d(TAG, "Setting " + mKey + " to " + value);
        }
        mValue = value;
    }

    /**
     * Get the persist behavior of this setting
     *
     * @return The persist behavior of this setting
     */
    @NonNull
    public PersistBehavior<T> getPersistBehavior()
    {
        return mPersistBehavior;
    }

    /**
     * Obtain a value to check against when determining if this setting differs
     * from the default value.
     *
     * @return The value to check
     */
    @Nullable
    public String getCheckValue()
    {
        return (mValue != null) ? mValue.toString() : null;
    }

    /**
     * Obtain a value to determine when the preview needs to be restarted
     *
     * @return The value to check
     */
    public UpdateType getUpdateType()
    {
        return mUpdateType;
    }

    @Override
    public String toString()
    {
        List<T> allowedValues = getAllowedValues();
        StringBuilder supportedValues = new StringBuilder(128);
        supportedValues.append(" supportedValues {");
        for (String key : mSupportedValues.keySet())
        {
            supportedValues.append(" cameraId:");
            supportedValues.append(key);
            supportedValues.append(" ");
            supportedValues.append(Arrays.toString(mSupportedValues.get(key).toArray()));
        }
        supportedValues.append("}");

        String dbgString = String.format(Locale.US,"%s = %s %s allowedValues:%s",
                mKey == null ? "null" : mKey,
                getValue() == null ? "null" : getValue(),
                supportedValues.toString(),
                allowedValues != null ? mEnabled ? Arrays.toString(allowedValues.toArray()) : "DISABLED"
                        :"null");
        return dbgString;
    }

    public boolean isSupportedByEitherCamera()
    {
        for (String key : mSupportedValues.keySet())
        {
            // More than one value is needed, since a single supported value leaves nothing to
            // choose.
            if (mSupportedValues.get(key).size() > 1)
            {
                return true;
            }
        }
        return false;
    }

    public void clearCachedValue() {
        if (mPersistType == PERSIST_NONE)
        {
            return;
        }

        List<String> prefsKeysToRemove = new ArrayList<>();
        //Keys are either the plain key or the key with a camera id suffix
        Pattern prefKeyRegex =
                Pattern.compile (mPersistType == PERSIST ? getKey() : getKey() + ".\\d(.?\\w*)");
        for(String s : ARselfieApp.getInstance().getPreferences().getAll().keySet()) {
            if(prefKeyRegex.matcher(s).matches()) {
                prefsKeysToRemove.add(s);
            }
        }

        // The keys are gathered first and removed in one edit afterwards, so the preference map is
        // not changed while it is being walked.
        if(!prefsKeysToRemove.isEmpty()) {
            SharedPreferences.Editor prefsEditor = ARselfieApp.getInstance().getPreferences().edit();
            for (String s: prefsKeysToRemove) {
                prefsEditor.remove(s);
            }
            prefsEditor.apply();
        }
    }

    public static Comparator<String> sOnOffAutoComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            final int lIndex = AUTO_ON_OFF_LIST.indexOf(lhs);
            final int rIndex = AUTO_ON_OFF_LIST.indexOf(rhs);
            // Values not in the list get index -1 and sort ahead of auto, on and off.
            return lIndex == rIndex ? 0 : lIndex < rIndex ? -1 : 1;
        }
    };
}
