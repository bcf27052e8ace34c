package com.motorola.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Size;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private AppHost mHost;

    /**
     * A setting changed through SettingsManager is stored in the app's preferences and read back
     * at the next start; the timer, a session setting kept per camera, is dropped when the user
     * leaves.
     */
    @Test
    public void settingPersistsAndSessionSettingIsClearedOnLeaving() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        // The file name is the package name plus "_preferences", the default name for the app's
        // shared preferences.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.motorola.camera_preferences", Context.MODE_PRIVATE);

        SettingsManager.set(SettingsManager.SHUTTER_TONE, false);
        SettingsManager.set(SettingsManager.TIMER, SettingsManager.TIMER_3_SEC);
        assertEquals(false, prefs.getAll().get(SettingsManager.SHUTTER_TONE.mName));
        // The timer is stored under its name, a dot and the camera id, so each camera keeps a
        // value of its own.
        assertEquals(SettingsManager.TIMER_3_SEC, prefs.getAll().get(
                SettingsManager.TIMER.mName + "." + SettingsManager.getCurrentCameraId()));

        // Closing the host is the user leaving.
        mHost.close();
        for (String key : prefs.getAll().keySet()) {
            // The prefix check covers every camera's timer key at once.
            assertFalse(key, key.startsWith(SettingsManager.TIMER.mName));
        }

        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        assertEquals(false, SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue());
        assertEquals(SettingsManager.TIMER_OFF,
                (int) SettingsManager.get(SettingsManager.TIMER).getValue());
    }

    /**
     * The picture sizes offered for the phone's 12 MP sensor are the largest of each aspect ratio
     * that it has, then a size of each ratio near half that area, none repeating the largest;
     * the largest of all is the default. A size of at least half the area wins over a closer
     * smaller one.
     */
    @Test
    public void pictureSizesAreTheLargestOfEachRatioAndTheirHalves() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));

        Setting<Size> pictureSize = SettingsManager.get(SettingsManager.PICTURE_SIZE);
        assertEquals(Arrays.asList(new Size(4000, 2250), new Size(4000, 3000),
                new Size(3000, 3000), new Size(1920, 1080), new Size(1280, 960)),
                pictureSize.getSupportedValues(SettingsManager.getBackCamera()));
        // 4000x3000 has the largest area, 12,000,000, against 9,000,000 for both 4000x2250 and
        // 3000x3000.
        assertEquals(new Size(4000, 3000), pictureSize.getValue());

        // Half of 4000x3000 is 6,000,000. 2592x1944 gives 5,038,848, nearer than the 7,990,272 of
        // 3264x2448, but it is below half, so 3264x2448 wins.
        assertEquals(new Size(3264, 2448), PictureSizeHelper.getHalfPictureSize(
                Arrays.asList(new Size(4000, 3000), new Size(3264, 2448), new Size(2592, 1944)),
                new Size(4000, 3000), PreviewSize.AspectRatio.STANDARD));
    }
}
