/*
 * Persists a String[] Setting as a string set in SharedPreferences, falling back to the setting's
 * default when nothing is stored. Element order and duplicates do not survive a round trip.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.ARselfieApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Specialization of {@link PersistBehavior} to persist array of string values using {@link SharedPreferences}.
 */
public class PersistStringArrayBehavior extends PersistBehavior<String[]> {

    PersistStringArrayBehavior(Boolean persistPerCamera) {
        super(persistPerCamera);
    }

    @Override
    public void performRead(Setting<String[]> setting) {
        SharedPreferences prefs = ARselfieApp.getInstance().getPreferences();
        // Passing null as the default lets a missing key be told apart from a stored empty set.
        Set<String> stringSet = prefs.getStringSet(getKey(setting), null);
        if (stringSet != null) {
            // Array order follows the set's iteration order, not the order originally written.
            mPersistedValue = stringSet.toArray(new String[stringSet.size()]);
        } else {
            // The default may be null, and it is passed to the setting as is.
            mPersistedValue = setting.getDefaultValue();
        }
        setting.setValueFromPersist(mPersistedValue);
    }

    @Override
    public void performWrite(Setting<String[]> setting, String[] value) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = ARselfieApp.getInstance().getPreferences().edit();
        // Converting to a HashSet collapses duplicates, so {"a","b","a"} is stored as two
        // elements.
        Set<String> stringSet = new HashSet<>(Arrays.asList(value));
        editor.putStringSet(getKey(setting), stringSet);
        editor.apply();
    }
}
