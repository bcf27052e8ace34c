package com.motorola.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

/**
 * With the camera permission denied, the app asks for it, then shows its popup, whose button opens
 * the app's settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void aDeniedCameraPermissionLeadsToTheAppSettingsScreen() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost host = AppHost.start(new Intent(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        host.run(1000);

        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                host.answerPermissionRequest(false));
        host.run(1000);

        CameraAR activity = host.activity();
        System.out.println("STATE " + host.state() + " finishing " + activity.isFinishing());
        View popup = activity.findViewById(R.id.popup);
        assertNotNull(popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(activity.getString(R.string.perm_required_alert_title),
                ((TextView) activity.findViewById(R.id.alertTitle)).getText().toString());

        host.tap(activity.findViewById(R.id.button2));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }
}
