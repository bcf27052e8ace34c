package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.motorola.camera.fsm.camera.states.ErrorState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import stubs.DeviceStandIn;

/**
 * Cameras disabled by the phone's policy: the app shows its camera-disabled popup, and closes when
 * the user dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDisabledTest {

    @Test
    public void camerasDisabledByPolicyShowTheErrorAndCloseTheApp() {
        DeviceStandIn.disableCamerasByPolicy(RuntimeEnvironment.getApplication());
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(ErrorState.ERROR_KEY, 10000));
        host.run(500);

        CameraAR activity = host.activity();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popup).getVisibility());
        assertEquals(activity.getString(R.string.dialog_camera_error_disabled_title),
                ((TextView) activity.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_camera_error_disabled),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());

        host.tap(activity.findViewById(R.id.button2));
        host.run(500);
        assertTrue(activity.isFinishing());
    }
}
