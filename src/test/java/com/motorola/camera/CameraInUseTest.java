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
 * A camera that another app holds fails to open (the camera service answers ERROR_CAMERA_IN_USE):
 * the app shows its error popup, and closes when the user dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraInUseTest {

    @Test
    public void aCameraHeldByAnotherAppShowsTheErrorAndClosesTheApp() {
        // The camera is held before start, so the app's first attempt to open it already fails.
        DeviceStandIn.holdCameraInOtherApp(DeviceStandIn.FRONT);
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(ErrorState.ERROR_KEY, 10000));
        // Extra run time lets the popup appear before its views are checked.
        host.run(500);

        CameraAR activity = host.activity();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popup).getVisibility());
        assertEquals(activity.getString(R.string.dialog_camera_error_title),
                ((TextView) activity.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_camera_error),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // The activity is still alive before the tap, which ties its finishing to the button.
        assertFalse(activity.isFinishing());

        host.tap(activity.findViewById(R.id.button2));
        host.run(500);
        assertTrue(activity.isFinishing());
    }
}
