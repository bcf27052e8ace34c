package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.TextView;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.TextureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import stubs.DeviceStandIn;
import stubs.ExternalStorageDocumentsStandIn;

/**
 * With an SD card in and the card chosen for storage, the app asks for access to the card's DCIM
 * folder and saves to the phone meanwhile. Once the user has granted it, pictures and videos go to
 * the card's DCIM/Camera, until the card is taken out and the app falls back to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardStorageTest {

    @Test
    public void oncePermittedPicturesAndVideosAreSavedOnTheSdCard() {
        // The card is inserted before the start, so the app sees it from launch.
        StorageVolume card = DeviceStandIn.insertSdCard(RuntimeEnvironment.getApplication());
        AppHost host = AppHost.start(new Intent()
                .putExtra("com.motorola.arselfie.intent.EXTRA_STORAGE", 2), AppHost.PERMISSIONS);
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        host.run(1000);
        // Until access to the card is granted, the stored setting stays on the phone.
        assertEquals(StorageLocation.INTERNAL,
                (int) SettingsManager.get(SettingsManager.STORAGE).getValue());

        // The user allows access to the card's DCIM folder in the system's screen.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsStandIn.AUTHORITY,
                DeviceStandIn.SD_CARD + ":DCIM");
        // Answers the app's pending activity request with the DCIM tree and returns the intent the
        // app sent.
        Intent access = host.answerActivityRequest(Activity.RESULT_OK,
                new Intent().setData(tree));
        // The request must be the card volume's own access intent for DCIM, for the card's UUID.
        assertEquals(card.createAccessIntent(Environment.DIRECTORY_DCIM).getAction(),
                access.getAction());
        assertEquals(DeviceStandIn.SD_CARD, ((StorageVolume) access
                .getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME)).getUuid());

        // Started again with the card chosen, the app saves a picture and a video on the card.
        File camera = new File(card.getDirectory(), "DCIM/Camera");
        // The restart lets the app read the granted tree when it starts up.
        host = host.restart();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        host.run(1500);
        PointF shutter = host.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        host.tap(shutter.x, shutter.y);
        assertTrue(host.runUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .size() == 1, 10000));
        // Waits before the long press, as in ShutterVideoTest, so the recording surface is ready.
        host.run(1500);
        host.touchDown(shutter.x, shutter.y);
        assertTrue(host.runUntil(VideoStates.VIDEO_CAPTURING_KEY, 5000));
        // Holds the shutter for 1 s of recording before the release stops it.
        host.run(1000);
        host.touchUp(shutter.x, shutter.y);
        assertTrue(host.runUntil(() -> saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                .size() == 1, 10000));
        // The rows come ordered by _ID, so get(0) is the first file saved in each table.
        File picture = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0);
        File video = saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0);
        assertEquals(camera, picture.getParentFile());
        assertTrue(picture.length() > 0);
        assertEquals(camera, video.getParentFile());
        assertTrue(video.exists());

        // The card is taken out: the next picture goes to the phone, and the app says so.
        DeviceStandIn.removeSdCard(host.activity());
        // Lets the app notice the card is gone before the next tap.
        host.run(300);
        host.tap(shutter.x, shutter.y);
        assertTrue(host.runUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .size() == 2, 10000));
        // Index 1 is the picture taken after the removal, since rows are ordered by _ID.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera"),
                saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(1).getParentFile());
        assertEquals("Saving to phone storage", ((TextView) host.activity()
                .findViewById(R.id.toast_message)).getText().toString());
    }

    /**
     * The files that MediaStore lists in the table, oldest first.
     */
    private static List<File> saved(Uri table) {
        List<File> files = new ArrayList<>();
        // Sorting on _ID gives insertion order. An empty table gives an empty list.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(table,
                new String[]{MediaStore.MediaColumns.DATA}, null, null,
                MediaStore.MediaColumns._ID)) {
            while (rows.moveToNext()) {
                files.add(new File(rows.getString(0)));
            }
        }
        return files;
    }
}
