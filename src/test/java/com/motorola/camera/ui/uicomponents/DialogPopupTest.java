package com.motorola.camera.ui.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.motorola.camera.CameraAR;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.TextureManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import host.AppHost;
import stubs.DeviceStandIn;

/**
 * The program's notices on the running activity: a toast that a notification shows for a while,
 * and a popup whose button acts and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogPopupTest {
    private AppHost mHost;

    /**
     * Each test starts its own host; the teardown closes it even when an assertion fails first.
     */
    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.close();
        }
    }

    @Test
    public void aToastShowsItsTextAndGoesAndAPopupButtonActsAndClosesIt() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        CameraAR activity = mHost.activity();

        // The phone's storage is unmounted, as the phone announces it; a shot then finds no
        // space, and a toast says so for 2.5 s. No picture is taken. (The host can't fill the
        // disk; the storage taken away leaves the app no room, the answer a full disk gives.)
        DeviceStandIn.unmountPrimaryStorage(activity);
        // This lets the unmount reach the program before the tap.
        mHost.run(300);
        PointF shutter = mHost.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        mHost.tap(shutter.x, shutter.y);
        View toast = (View) activity.findViewById(R.id.toast_frame).getParent();
        TextView toastText = activity.findViewById(R.id.toast_message);
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("Not enough space in phone storage", toastText.getText().toString());
        // The shot is refused in place, and the state machine never leaves idle.
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());
        // At 2.0 s the toast still shows; by 2.5 s it is gone.
        mHost.run(2000);
        assertEquals(View.VISIBLE, toast.getVisibility());
        mHost.run(500);
        assertEquals(View.GONE, toast.getVisibility());
        for (File file : AppHost.savedFiles()) {
            assertFalse(file.getName(), file.getName().endsWith(".jpg"));
        }

        // A device admin disables the camera. When the user comes back to the program, the
        // camera can't open and a popup tells why.
        DeviceStandIn.disableCamerasByPolicy(activity);
        // Leaving and coming back makes the program open the camera again, which is where the
        // disabled policy shows.
        mHost.controller().pause().stop();
        mHost.run(500);
        mHost.controller().restart().resume();
        assertTrue(mHost.runUntil(ErrorState.ERROR_KEY, 5000));
        mHost.run(300);
        View popup = activity.findViewById(R.id.alert_popup_root);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Camera disabled",
                ((TextView) activity.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("The camera has been disabled because of security policies.",
                ((TextView) activity.findViewById(R.id.message)).getText().toString());

        // Its OK button closes the popup, and the program with it.
        TextView ok = activity.findViewById(R.id.button2);
        assertEquals("OK", ok.getText().toString());
        int[] location = new int[2];
        ok.getLocationInWindow(location);
        // getLocationInWindow gives the button's top-left corner, so half its size is added to tap
        // its centre.
        mHost.tap(location[0] + ok.getWidth() / 2f, location[1] + ok.getHeight() / 2f);
        mHost.run(500);
        assertEquals(View.GONE, popup.getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBackKeyOnTheErrorPopupCancelsItAndClosesTheProgram() {
        // The policy is set before the start, so the first open fails and photo idle is never
        // reached.
        DeviceStandIn.disableCamerasByPolicy(RuntimeEnvironment.getApplication());
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(ErrorState.ERROR_KEY, 5000));
        mHost.run(300);
        View popup = mHost.activity().findViewById(R.id.alert_popup_root);
        assertEquals(View.VISIBLE, popup.getVisibility());

        mHost.key(KeyEvent.KEYCODE_BACK);
        // No run is needed after the key: the popup is gone and the activity finishing straight
        // away.
        assertEquals(View.GONE, popup.getVisibility());
        assertTrue(mHost.activity().isFinishing());
    }
}
