/*
 * Checks that a second notice arriving while the toast is still showing restarts its display time
 * instead of letting the first timer hide it. The primary storage is announced as unmounted
 * through a media broadcast, so every shutter tap raises the same notice. The test then times the
 * toast's visibility against the host's simulated clock.
 */
package com.motorola.camera.ui.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageVolume;
import android.view.View;

import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.TextureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import host.AppHost;

/**
 * How long the program's toast stays when notices follow each other.
 */
@RunWith(RobolectricTestRunner.class)
public class ToastUIComponentTest {
    private AppHost mHost;

    @Test
    public void aNoticeWhileTheToastShowsKeepsItAFullTimeMore() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        // With the phone's storage unmounted, each shot gives a notice.
        Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory()));
        // The broadcast carries a primary, emulated volume in the unmounted state, built with
        // Robolectric's builder, so a receiver that reads the volume from the intent sees the main
        // storage gone rather than some secondary card.
        unmounted.putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, new StorageVolumeBuilder(
                "emulated", Environment.getExternalStorageDirectory(), "Internal shared storage",
                UserHandle.SYSTEM, Environment.MEDIA_UNMOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        mHost.activity().sendBroadcast(unmounted);
        // Letting 300 ms pass gives the broadcast time to be handled before the first shot.
        mHost.run(300);
        View toast = (View) mHost.activity().findViewById(R.id.toast_frame).getParent();

        PointF shutter = mHost.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        mHost.tap(shutter.x, shutter.y);
        assertEquals(View.VISIBLE, toast.getVisibility());
        // The second tap comes 1200 ms after the first notice appeared.
        mHost.run(1200);
        // Shown 1.5 s ago; the second notice starts its 2.5 s again.
        mHost.tap(shutter.x, shutter.y);
        mHost.run(1900);
        // By now 1200 + 1900 = 3100 ms have passed since the first notice, which is past the 2500
        // ms one notice lasts alone; the toast can only still show if the second notice restarted
        // the time.
        assertEquals(View.VISIBLE, toast.getVisibility());
        mHost.run(500);
        assertEquals(View.GONE, toast.getVisibility());
    }
}
