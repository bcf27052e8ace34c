/*
 * Persists a Size Setting as its "WxH" string in SharedPreferences. On read, it applies the stored
 * size to the setting only if the current camera lists it as supported.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.util.Size;

import com.motorola.camera.ARselfieApp;

import java.util.List;

/**
 * Specialization of {@link PersistBehavior} to persist size values using {@link android.content.SharedPreferences}.
 */
public class PersistSizeBehavior extends PersistBehavior<Size> {

    PersistSizeBehavior(Boolean persistPerCamera) {
        super(persistPerCamera);
    }

    @Override
    public void performRead(Setting<Size> setting) {
        SharedPreferences prefs = ARselfieApp.getInstance().getPreferences();
        Size defaultValue = setting.getDefaultValue();
        // A null default, or one with a zero side, becomes the empty string, which stands for
        // "nothing stored". For example, a 0x480 default gives "".
        String defaultStr = defaultValue != null && defaultValue.getWidth() != 0 && defaultValue.getHeight() != 0 ? defaultValue.toString() : "";
        String value = prefs.getString(getKey(setting), defaultStr);
        if (!value.isEmpty()) {
            // parseSize reads the form written by toString, e.g. "1920x1080".
            mPersistedValue = Size.parseSize(value);
            List<Size> supportedValues = setting.getSupportedValues(SettingsManager.getCurrentCameraId());
            // An unsupported stored size is still cached in mPersistedValue but is not applied, so
            // the setting keeps its current value.
            if (supportedValues.contains(mPersistedValue)) {
                setting.setValueFromPersist(mPersistedValue);
            }
        } else {
            // No stored value and no usable default: the cache is cleared and the setting is left
            // alone.
            mPersistedValue = null;
        }
    }

    @Override
    public void performWrite(Setting<Size> setting, Size value) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = ARselfieApp.getInstance().getPreferences().edit();
        // value must be non-null, since toString is called on it.
        editor.putString(getKey(setting), value.toString());
        editor.apply();
    }
}
