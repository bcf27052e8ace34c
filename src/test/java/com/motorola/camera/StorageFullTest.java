package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.TextureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AppHost;
import stubs.DeviceStandIn;

/**
 * With no room left on the phone's storage, the shutter shows the not-enough-storage message and
 * takes no picture. (The host can't fill the disk; the storage taken away leaves the app no room,
 * the same answer the app's free-space check gives a full disk.)
 */
@RunWith(RobolectricTestRunner.class)
public class StorageFullTest {

    @Test
    public void withNoRoomTheShutterShowsTheMessageAndTakesNoPicture() {
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        host.run(1000);

        DeviceStandIn.unmountPrimaryStorage(host.activity());
        host.run(500);
        PointF shutter = host.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        host.tap(shutter.x, shutter.y);
        host.run(1000);

        CameraAR activity = host.activity();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toast).getVisibility());
        assertEquals(String.format(activity.getString(R.string.dialog_not_enough_storage),
                activity.getString(R.string.internal_storage)),
                ((TextView) activity.findViewById(R.id.toast_message)).getText().toString());
        host.run(3000);
        for (File file : AppHost.savedFiles()) {
            assertTrue(file.getName(), !file.getName().endsWith(".jpg"));
        }
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));
    }
}
