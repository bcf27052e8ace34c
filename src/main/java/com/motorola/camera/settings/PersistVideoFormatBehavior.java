/*
 * Reads and writes a VideoFormat setting as a string in the app's shared preferences. performRead
 * looks up the string under the setting's key, or the default's string form if none is stored. It
 * parses that string and applies the result only if it is among the allowed and supported values
 * for the current camera. performWrite records the value and stores its string form. The inherited
 * mPersistedValue keeps the last value read or written, and is null when nothing valid is stored.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;

/**
 * Persist behavior for the VideoFormat setting
 */
public class PersistVideoFormatBehavior extends PersistBehavior<VideoFormat>
{
    private static final String TAG = PersistVideoFormatBehavior.class.getSimpleName();

    PersistVideoFormatBehavior(Boolean perCamera)
    {
        super(perCamera);
    }

    @Override
    public void performRead(@NonNull Setting<VideoFormat> setting)
    {
        SharedPreferences prefs = ARselfieApp.getInstance().getPreferences();

        VideoFormat defaultValue = setting.getDefaultValue();
        // A null or EMPTY default maps to "", so a missing key takes the empty branch below and
        // leaves the setting's value unchanged.
        String defaultValueStr = defaultValue == null || defaultValue.equals(VideoFormat.EMPTY) ? "" : defaultValue.toString();

        String persistedVideoFormatStr =
                prefs.getString(getKey(setting), defaultValueStr);

        if(!persistedVideoFormatStr.isEmpty()) {
            try {
                mPersistedValue = new VideoFormat(persistedVideoFormatStr);
                // A parsed format that is not allowed and supported stays in mPersistedValue but
                // is not applied to the setting.
                if(setting.getAllowedSupportedValues(SettingsManager.getCurrentCameraId()).contains(mPersistedValue)) {
                    setting.setValueFromPersist(mPersistedValue);
                }
            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.w(TAG, "unable to load: " + persistedVideoFormatStr);
                }
                // A string the VideoFormat constructor rejects is treated as if nothing were
                // stored.
                mPersistedValue = null;
            }
        } else { //shared preferences aren't saved yet
            mPersistedValue = null;
        }
    }

    @Override
    public void performWrite(@NonNull Setting<VideoFormat> setting,
                             @NonNull VideoFormat s)
    {
        mPersistedValue = s;

        SharedPreferences prefs = ARselfieApp.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getKey(setting), s.toString());
        editor.apply();
    }
}
