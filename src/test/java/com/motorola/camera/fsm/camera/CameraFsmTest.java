package com.motorola.camera.fsm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.KeyEvent;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.ui.widgets.gl.TextureManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import host.AppHost;
import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraFsmTest {
    private AppHost mHost;

    @After
    public void tearDown() {
        // Stays null if the test failed before the start.
        if (mHost != null) {
            mHost.close();
        }
    }

    /**
     * Keys reach the camera state machine as KEY triggers; its key guard lets only the capture
     * keys through.
     */
    @Test
    public void onlyCaptureKeysPassTheKeyGuard() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));

        // ENTER is not a capture key. The state stays idle, and 1 s later no picture has appeared.
        mHost.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());
        mHost.run(1000);
        assertEquals(0, pictures());

        // Volume down is a capture key, so it takes the first picture.
        mHost.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(mHost.runUntil(() -> pictures() == 1, 10000));
    }

    /**
     * A video asked for in photo mode (a long press on the shutter) with no room left is refused,
     * and the camera goes back to photo mode's idle state: with room back, a tap takes a picture.
     */
    @Test
    public void aVideoRefusedForWantOfRoomGoesBackToTheIdleStateOfTheMode() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        // Watching starts before the press, so the entry into the wait-for-memory state is
        // recorded.
        List<StateKey> asked = mHost.watch(VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY);
        DeviceStandIn.unmountPrimaryStorage(mHost.activity());
        mHost.run(1500);
        PointF shutter = mHost.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        mHost.touchDown(shutter.x, shutter.y);
        // Waits only until video was asked for. The refusal then takes the camera back to idle.
        assertTrue(mHost.runUntil(() -> !asked.isEmpty(), 5000));
        mHost.touchUp(shutter.x, shutter.y);
        mHost.run(500);
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());

        DeviceStandIn.mountPrimaryStorage(mHost.activity());
        // Lets the app notice the storage is mounted again before the tap.
        mHost.run(1000);
        mHost.tap(shutter.x, shutter.y);
        assertTrue(mHost.runUntil(() -> pictures() == 1, 10000));
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));
    }

    /**
     * The pictures saved in the phone's DCIM/Camera (a file is made empty before it is written).
     */
    private static int pictures() {
        int pictures = 0;
        for (File file : AppHost.savedFiles()) {
            // Only files named IMG_ are counted, so videos and other files are left out.
            if (file.getName().startsWith("IMG_") && file.length() > 0) {
                pictures++;
            }
        }
        return pictures;
    }
}
