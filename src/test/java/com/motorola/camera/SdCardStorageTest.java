package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import host.AppHost;
import stubs.DeviceStandIn;

/**
 * With an SD card in and the card chosen for storage, the app asks for access to the card's DCIM
 * folder, saves to the phone meanwhile, and keeps the access the user grants.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardStorageTest {

    @Test
    public void choosingTheSdCardAsksForAccessToItsPictures() {
        StorageVolume card = DeviceStandIn.insertSdCard(RuntimeEnvironment.getApplication());
        AppHost host = AppHost.start(new Intent()
                .putExtra("com.motorola.arselfie.intent.EXTRA_STORAGE", 2), AppHost.PERMISSIONS);
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        host.run(1000);

        ShadowActivity.IntentForResult request =
                shadowOf(host.activity()).getNextStartedActivityForResult();
        Intent access = card.createAccessIntent(Environment.DIRECTORY_DCIM);
        assertEquals(access.getAction(), request.intent.getAction());
        assertEquals(DeviceStandIn.SD_CARD, ((StorageVolume) request.intent
                .getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME)).getUuid());
        assertEquals(Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.STORAGE_PERM.ordinal(),
                request.requestCode);
        // Until then the card has no room the app can write to, so pictures go to the phone.
        assertEquals(StorageLocation.INTERNAL,
                (int) SettingsManager.get(SettingsManager.STORAGE).getValue());

        // The user allows it: the app keeps read and write access to the folder.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                DeviceStandIn.SD_CARD + ":DCIM");
        shadowOf(host.activity()).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(tree));
        host.run(300);
        assertEquals(tree, host.activity().getContentResolver().getPersistedUriPermissions()
                .get(0).getUri());
    }
}
