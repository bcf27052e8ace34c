/*
 * String counterpart: performRead loads the stored string or the setting's default, caches it and
 * applies it. performWrite updates the cache and saves it under the key from getKey.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.ARselfieApp;

/**
 * Specialization of {@link PersistBehavior} to persist string values using {@link SharedPreferences}.
 */
public class PersistStringBehavior extends PersistBehavior<String> {

    PersistStringBehavior(Boolean persistPerCamera) {
        super(persistPerCamera);
    }

    @Override
    public void performRead(Setting<String> setting) {
        SharedPreferences prefs = ARselfieApp.getInstance().getPreferences();
        String defaultValue = setting.getDefaultValue();
        // Unlike the numeric variants, a null default is allowed here and is returned when the key
        // is absent.
        mPersistedValue = prefs.getString(getKey(setting), defaultValue);
        setting.setValueFromPersist(mPersistedValue);
    }

    @Override
    public void performWrite(Setting<String> setting, String value) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = ARselfieApp.getInstance().getPreferences().edit();
        // Per the SharedPreferences contract, putting null removes the key, so a later read falls
        // back to the default.
        editor.putString(getKey(setting), value);
        editor.apply();
    }
}
