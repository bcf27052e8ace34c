package com.motorola.camera.saving.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;
import android.widget.TextView;

import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final String EXTRA_STORAGE = "com.motorola.arselfie.intent.EXTRA_STORAGE";

    private AppHost mHost;

    @After
    public void endProgram() {
        if (mHost != null) {
            mHost.close();
        }
    }

    /**
     * Launched to save on an SD card that it may not write to, the app asks for access to the
     * card's DCIM and saves on the phone meanwhile; the card chosen again in the settings is
     * passed over at the next picture, and the user is told.
     */
    @Test
    public void cardWithoutWriteAccessFallsBackToPhoneStorage() {
        Application app = RuntimeEnvironment.getApplication();
        StorageVolume card = new StorageVolumeBuilder("public:179,1",
                new File(app.getCacheDir(), "card"), "SD card", UserHandle.SYSTEM,
                Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid("1234-ABCD").build();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(card);

        mHost = AppHost.start(new Intent().putExtra(EXTRA_STORAGE, StorageLocation.SDCARD),
                AppHost.PERMISSIONS);
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));

        IntentForResult request = shadowOf(mHost.activity()).getNextStartedActivityForResult();
        assertEquals(LAUNCH_REQUEST_CODE.STORAGE_PERM.ordinal(), request.requestCode);
        StorageVolume asked = request.intent.getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
        assertEquals("1234-ABCD", asked.getUuid());
        assertEquals(Environment.DIRECTORY_DCIM,
                request.intent.getStringExtra("android.os.storage.extra.DIRECTORY_NAME"));
        assertEquals(StorageLocation.INTERNAL, storageSetting());

        SettingsManager.set(SettingsManager.STORAGE, StorageLocation.SDCARD);
        mHost.key(KeyEvent.KEYCODE_CAMERA);
        assertEquals("Saving to phone storage", toast());
        assertEquals(1, waitForPictures(1));
        assertEquals(StorageLocation.INTERNAL, storageSetting());
        assertEquals(StorageLocation.INTERNAL, app.getSharedPreferences(
                "com.motorola.camera_preferences", Context.MODE_PRIVATE).getAll()
                .get(SettingsManager.STORAGE.mName));
    }

    /**
     * With the phone's storage unmounted, as the phone broadcasts it, and no other location, a
     * picture is refused with a message and the camera stays ready.
     */
    @Test
    public void pictureIsRefusedWhenNoStorageHasSpace() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));

        File root = Environment.getExternalStorageDirectory();
        StorageVolume unmounted = new StorageVolumeBuilder("emulated", root,
                "Internal shared storage", UserHandle.SYSTEM, Environment.MEDIA_UNMOUNTED)
                .setIsEmulated(true).build();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(root))
                        .putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, unmounted));
        mHost.run(300);

        mHost.key(KeyEvent.KEYCODE_CAMERA);
        assertEquals("Not enough space in phone storage", toast());
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());
        mHost.run(2000);
        assertEquals(0, pictures());
    }

    /**
     * The free-space check: strictly more than 50 MB for a picture and 200 MB for a video.
     */
    @Test
    public void spaceMustExceed50MbForAPictureAnd200MbForAVideo() {
        assertFalse(Storage.hasSufficientSpace(51200000L, ShotType.SINGLE));
        assertTrue(Storage.hasSufficientSpace(51200001L, ShotType.SINGLE));
        assertFalse(Storage.hasSufficientSpace(204800000L, ShotType.VIDEO));
        assertTrue(Storage.hasSufficientSpace(204800001L, ShotType.VIDEO));
    }

    private static int storageSetting() {
        return SettingsManager.get(SettingsManager.STORAGE).getValue();
    }

    private String toast() {
        return ((TextView) mHost.activity().findViewById(R.id.toast_message)).getText()
                .toString();
    }

    /**
     * The pictures saved in the phone's DCIM/Camera (a file is made empty before it is written).
     */
    private static int pictures() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").listFiles(
                        file -> file.getName().startsWith("IMG_") && file.length() > 0);
        return files == null ? 0 : files.length;
    }

    private int waitForPictures(int count) {
        for (int t = 0; t < 10000 && pictures() < count; t += 100) {
            mHost.run(100);
        }
        return pictures();
    }
}
