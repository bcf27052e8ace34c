/*
 * Starts the app on the front camera and looks up where the switch control is drawn. It then taps
 * that point twice, waiting for the photo idle state after each tap. After each wait it checks
 * which camera id is current, and after the first tap also that the preview is sending repeating
 * requests.
 */
package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.TextureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import stubs.DeviceStandIn;
import stubs.StandInCaptureSession;

/**
 * The camera switch button, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSwitchTest {

    @Test
    public void theSwitchButtonMovesFromTheFrontCameraToTheBackAndBack() {
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        assertEquals(DeviceStandIn.FRONT, SettingsManager.getCurrentCameraId());

        // The point is looked up once and reused, since both taps hit the same control.
        PointF button = host.screenPoint(TextureManager.DrawOrder.CAMERA_SWITCH);
        host.tap(button.x, button.y);
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        assertEquals(DeviceStandIn.BACK, SettingsManager.getCurrentCameraId());
        // A non-empty list shows the back camera's preview session is streaming.
        assertTrue(StandInCaptureSession.repeatingRequests().size() > 0);

        host.tap(button.x, button.y);
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        assertEquals(DeviceStandIn.FRONT, SettingsManager.getCurrentCameraId());
    }
}
