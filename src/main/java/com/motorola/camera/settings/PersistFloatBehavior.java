/*
 * Float counterpart of the boolean behavior: performRead loads the stored float or the setting's
 * default into mPersistedValue and the setting. performWrite caches the value and saves it under
 * the possibly camera-suffixed key.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.ARselfieApp;

/**
 * Specialization of {@link PersistBehavior} to persist float values using {@link SharedPreferences}.
 */
public class PersistFloatBehavior extends PersistBehavior<Float> {

    PersistFloatBehavior(Boolean persistPerCamera) {
        super(persistPerCamera);
    }

    @Override
    public void performRead(Setting<Float> setting) {
        SharedPreferences prefs = ARselfieApp.getInstance().getPreferences();
        Float defaultValue = setting.getDefaultValue();
        // The default is unboxed for getFloat, so a null default fails here.
        mPersistedValue = prefs.getFloat(getKey(setting), defaultValue);
        setting.setValueFromPersist(mPersistedValue);
    }

    @Override
    public void performWrite(Setting<Float> setting, Float value) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = ARselfieApp.getInstance().getPreferences().edit();
        // putFloat unboxes value, so writing null is not possible.
        editor.putFloat(getKey(setting), value);
        editor.apply();
    }
}
