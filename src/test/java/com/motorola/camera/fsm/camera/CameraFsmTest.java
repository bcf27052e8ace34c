package com.motorola.camera.fsm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CameraFsmTest {
    private AppHost mHost;

    @After
    public void endProgram() {
        if (mHost != null) {
            mHost.close();
        }
    }

    /**
     * Keys reach the camera state machine as KEY triggers; its key guard lets only the capture
     * keys through, to a picture at once, or to the countdown while a timer is set.
     */
    @Test
    public void onlyCaptureKeysPassTheKeyGuard() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));

        mHost.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());
        mHost.run(1000);
        assertEquals(0, pictures());

        mHost.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, waitForPictures(1));
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));

        SettingsManager.set(SettingsManager.TIMER, SettingsManager.TIMER_3_SEC);
        mHost.key(KeyEvent.KEYCODE_CAMERA);
        assertEquals(SingleShotStates.SS_CAPTURE_TIMER_KEY, mHost.state());
        mHost.run(1500);
        assertEquals(1, pictures());
        assertEquals(2, waitForPictures(2));
    }

    /**
     * The pictures saved in the phone's DCIM/Camera (a file is made empty before it is written).
     */
    private static int pictures() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").listFiles(
                        file -> file.getName().startsWith("IMG_") && file.length() > 0);
        return files == null ? 0 : files.length;
    }

    private int waitForPictures(int count) {
        for (int t = 0; t < 10000 && pictures() < count; t += 100) {
            mHost.run(100);
        }
        return pictures();
    }
}
