package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.view.KeyEvent;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AppHost;
import stubs.DeviceStandIn;

/**
 * A calling app's extras take effect: the back camera, no shutter tone, a tap anywhere takes the
 * picture; the app returns its result when it closes. (The brightness boost writes a vendor field
 * of the window's attributes that a stock phone doesn't have, so the app leaves it, as its code
 * does.)
 */
@RunWith(RobolectricTestRunner.class)
public class IntentExtrasTest {
    /**
     * Prefix of every extra name the app reads from the starting intent.
     */
    private static final String EXTRA = "com.motorola.arselfie.intent.";

    @Test
    public void theCallersExtrasTakeEffectAndTheResultReturnsOnClose() {
        AppHost host = AppHost.start(new Intent()
                .putExtra(EXTRA + "EXTRA_CAMERA", CameraCharacteristics.LENS_FACING_BACK)
                .putExtra(EXTRA + "EXTRA_SHUTTER_TONE", false)
                .putExtra(EXTRA + "EXTRA_CAPTURE_ACTION", SettingsManager.TAP_ANYWHERE)
                .putExtra(EXTRA + "EXTRA_BRIGHTNESS", 0.8f), AppHost.PERMISSIONS);
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        // Lets the app settle after reaching idle, before the first tap.
        host.run(1000);
        assertEquals(DeviceStandIn.BACK, SettingsManager.getCurrentCameraId());

        // A tap on the preview, away from the controls, takes a picture, silently.
        host.tap(host.activity().getWindow().getDecorView().getWidth() / 2f, 150);
        // Waits for a non-empty .jpg, not just a file of that name.
        assertTrue(host.runUntil(() -> {
            for (File file : AppHost.savedFiles()) {
                if (file.getName().endsWith(".jpg") && file.length() > 0) {
                    return true;
                }
            }
            return false;
        }, 10000));
        // The extra turned the shutter tone off.
        assertFalse(AppHost.soundPlayed(R.raw.camera_click));

        // The capture must finish before the back key, or the close would cut it short.
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));
        host.key(KeyEvent.KEYCODE_BACK);
        host.run(1000);
        assertTrue(host.activity().isFinishing());
        // Closing with back returns RESULT_CANCELED, even after a picture was taken.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host.activity()).getResultCode());
    }
}
