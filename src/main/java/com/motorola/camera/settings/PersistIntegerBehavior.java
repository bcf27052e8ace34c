/*
 * Integer counterpart: performRead loads the stored int or the setting's default, caches it and
 * applies it to the setting. performWrite updates the cache, then saves it asynchronously under
 * the key from getKey.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.ARselfieApp;

/**
 * Specialization of {@link PersistBehavior} to persist integer values using {@link SharedPreferences}.
 */
public class PersistIntegerBehavior extends PersistBehavior<Integer> {

    PersistIntegerBehavior(Boolean persistPerCamera) {
        super(persistPerCamera);
    }

    @Override
    public void performRead(Setting<Integer> setting) {
        SharedPreferences prefs = ARselfieApp.getInstance().getPreferences();
        Integer defaultValue = setting.getDefaultValue();
        // Unboxing the default for getInt requires a non-null default value.
        mPersistedValue = prefs.getInt(getKey(setting), defaultValue);
        setting.setValueFromPersist(mPersistedValue);
    }

    @Override
    public void performWrite(Setting<Integer> setting, Integer value) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = ARselfieApp.getInstance().getPreferences().edit();
        // value is unboxed for putInt and must be non-null.
        editor.putInt(getKey(setting), value);
        editor.apply();
    }
}
