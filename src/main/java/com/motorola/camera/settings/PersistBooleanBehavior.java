/*
 * Stores a Boolean Setting in the app-wide SharedPreferences under getKey, which appends the
 * camera id when per-camera persistence is on. performRead loads the stored value or the setting's
 * default, caches it and pushes it into the setting. performWrite caches the value, then saves it
 * with apply.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.ARselfieApp;

/**
 * Specialization of {@link PersistBehavior} to persist boolean values using {@link android.content.SharedPreferences}.
 */
public class PersistBooleanBehavior extends PersistBehavior<Boolean> {

    PersistBooleanBehavior(Boolean persistPerCamera) {
        super(persistPerCamera);
    }

    @Override
    public void performRead(Setting<Boolean> setting) {
        SharedPreferences prefs = ARselfieApp.getInstance().getPreferences();
        Boolean defaultValue = setting.getDefaultValue();
        // getBoolean takes a primitive, so unboxing means the setting's default must not be null.
        mPersistedValue = prefs.getBoolean(getKey(setting), defaultValue);
        setting.setValueFromPersist(mPersistedValue);
    }

    @Override
    public void performWrite(Setting<Boolean> setting, Boolean value) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = ARselfieApp.getInstance().getPreferences().edit();
        editor.putBoolean(getKey(setting), value);
        // apply commits asynchronously, but mPersistedValue is already current.
        editor.apply();
    }
}
