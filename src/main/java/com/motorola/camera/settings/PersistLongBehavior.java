/*
 * Long counterpart: performRead loads the stored long or the setting's default, caches it and
 * applies it to the setting. performWrite caches the value and stores it under the key from
 * getKey.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.ARselfieApp;

/**
 * Specialization of {@link PersistBehavior} to persist Long values using {@link SharedPreferences}.
 */
public class PersistLongBehavior extends PersistBehavior<Long> {

    PersistLongBehavior(Boolean persistPerCamera) {
        super(persistPerCamera);
    }

    @Override
    public void performRead(Setting<Long> setting) {
        SharedPreferences prefs = ARselfieApp.getInstance().getPreferences();
        Long defaultValue = setting.getDefaultValue();
        // getLong needs a primitive default, so the setting's default must be non-null.
        mPersistedValue = prefs.getLong(getKey(setting), defaultValue);
        setting.setValueFromPersist(mPersistedValue);
    }

    @Override
    public void performWrite(Setting<Long> setting, Long value) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = ARselfieApp.getInstance().getPreferences().edit();
        // value is unboxed here and must not be null.
        editor.putLong(getKey(setting), value);
        editor.apply();
    }
}
