package com.motorola.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import stubs.StandInCaptureSession;

/**
 * Pause and resume close and reopen the camera; left untouched, the app closes after its
 * inactivity timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void pauseAndResumeCloseAndReopenTheCameraAndInactivityClosesTheApp() {
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));

        host.controller().pause();
        // Pausing runs the camera down to the reset state.
        assertTrue(host.runUntil(Main.RESET_KEY, 10000));
        // No repeating request is left once the camera is closed.
        assertTrue(StandInCaptureSession.repeatingRequests().isEmpty());

        host.controller().resume();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        assertFalse(StandInCaptureSession.repeatingRequests().isEmpty());

        // Still short of the timeout, the app stays; past it, the app closes.
        int timeout = host.activity().getResources()
                .getInteger(R.integer.setting_inactivity_timeout_value);
        // 5 s short of the timeout.
        host.leaveUntouched(timeout - 5000);
        assertFalse(host.activity().isFinishing());
        // 10 s more ends 5 s past the timeout.
        host.leaveUntouched(10000);
        // The close may land a little later, so the test waits for it rather than checking at
        // once.
        assertTrue(host.runUntil(() -> host.activity().isFinishing(), 5000));
    }
}
