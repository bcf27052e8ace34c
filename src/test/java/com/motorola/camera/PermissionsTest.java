/*
 * Starts the app with all but one permission granted, so the app raises a runtime request for
 * exactly that one. The test answers it through AppHost: granting storage leads to a saved
 * picture, while denying the camera leads to a popup whose button opens the app's details
 * settings. Both tests record their host so tearDown closes it.
 */
package com.motorola.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.TextureManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

/**
 * A permission missing at start is asked for: allowed, the camera runs; the camera permission
 * denied, the app shows its popup, whose button opens the app's settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Set by each test so tearDown closes the host even when an assertion fails; it stays null
     * only if start itself throws.
     */
    private AppHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.close();
        }
    }

    @Test
    public void aStoragePermissionAllowedInTheDialogLetsTheShutterSaveAPicture() {
        // The granted list leaves out WRITE_EXTERNAL_STORAGE, so that is the one permission the
        // app asks for, as the next assertion checks.
        mHost = AppHost.start(new Intent(), Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mHost.run(1000);

        // The answer grants the pending request and returns the permissions that were asked for.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                mHost.answerPermissionRequest(true));
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        mHost.run(1000);
        PointF shutter = mHost.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        mHost.tap(shutter.x, shutter.y);
        // One picture in AppHost.pictures shows that saving works once storage has been granted.
        assertTrue(mHost.runUntil(() -> AppHost.pictures().size() == 1, 10000));
    }

    @Test
    public void aDeniedCameraPermissionLeadsToTheAppSettingsScreen() {
        // CAMERA is left out here, so the request the app raises asks for it alone.
        AppHost host = AppHost.start(new Intent(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // Stored before any assertion so tearDown can close this host too.
        mHost = host;
        host.run(1000);

        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                host.answerPermissionRequest(false));
        host.run(1000);

        CameraAR activity = host.activity();
        View popup = activity.findViewById(R.id.popup);
        assertNotNull(popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(activity.getString(R.string.perm_required_alert_title),
                ((TextView) activity.findViewById(R.id.alertTitle)).getText().toString());

        host.tap(activity.findViewById(R.id.button2));
        // The popup's second button starts the settings screen; the shadow activity records that
        // intent so its action and package URI can be checked.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }
}
