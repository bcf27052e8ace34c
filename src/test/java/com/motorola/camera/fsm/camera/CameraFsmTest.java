package com.motorola.camera.fsm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CameraFsmTest {
    private AppHost mHost;
    /**
     * Keys reach the camera state machine as KEY triggers; its key guard lets only the capture
     * keys through.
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
        assertTrue(mHost.runUntil(() -> pictures() == 1, 10000));
    }

    /**
     * The pictures saved in the phone's DCIM/Camera (a file is made empty before it is written).
     */
    private static int pictures() {
        int pictures = 0;
        for (File file : AppHost.savedFiles()) {
            if (file.getName().startsWith("IMG_") && file.length() > 0) {
                pictures++;
            }
        }
        return pictures;
    }
}
