/*
 * Models a storage location backed by an Android StorageVolume, which supplies its availability,
 * removability and access intent. A storage broadcast is matched to this location when both
 * volumes are primary or when their UUIDs are equal. A match replaces the held volume, and the
 * eject, unmount and low-storage actions also reset the cached remaining space to NO_SPACE.
 * Remaining space is measured on the filesystem path that Storage.getPath resolves from the URI,
 * and for file URIs a missing folder is created first.
 */
package com.motorola.camera.saving.location;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import java.io.File;

class SdCard extends StorageLocation implements OnStorageEvent {
    /** Debug TAG. */
    private static final String TAG = "SdCard";

    /**
     * Replaced by each matching broadcast, so isAvailable, isRemovable and getPermissionIntent
     * reflect the volume state carried by the latest event.
     */
    private StorageVolume mVolume;

    SdCard(final @LOCATION_TYPE int location, final Uri uri, final StorageVolume volume) {
        super(location, uri);
        mVolume = volume;
    }

    public boolean OnStorageEventReceived(final Intent intent) {
        // If the extra is absent the volume is null, both match helpers return false, and the
        // event is reported as not affecting this location.
        final StorageVolume volume = intent.getParcelableExtra("android.os.storage.extra.STORAGE_VOLUME");

        if (!(bothPrimary(mVolume, volume) || haveSameUuId(mVolume, volume))) {
            return false;
        }

        // The volume is replaced before the switch, so actions that leave the cached space alone,
        // such as MEDIA_MOUNTED, still refresh the mount state; any matched event returns true.
        mVolume = volume;
        switch (intent.getAction()) {
            case Intent.ACTION_MEDIA_EJECT:
            case Intent.ACTION_MEDIA_NOFS:
            case Intent.ACTION_MEDIA_REMOVED:
            case Intent.ACTION_MEDIA_SHARED:
            case Intent.ACTION_MEDIA_UNMOUNTED:
            case Intent.ACTION_MEDIA_BAD_REMOVAL:
            case Intent.ACTION_DEVICE_STORAGE_LOW:
                mRemainingSpace = NO_SPACE;
                break;
            default: //no op
                break;
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        // Only the plain mounted state counts, so a read-only or checking volume is reported as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(mVolume.getState());
    }

    @Override
    public boolean isRemovable() {
        return mVolume.isRemovable();
    }

    @Override
    public Intent getPermissionIntent() {
        return mVolume.createAccessIntent(Environment.DIRECTORY_DCIM);
    }

    @Override
    long calculateRemainingSpace() {
        final String path = Storage.getPath(mUri);

        // getPath returns null when the URI is neither a file URI nor a two-part document id, and
        // such a location reports no space.
        if (TextUtils.isEmpty(path) || !isAvailable()) {
            return NO_SPACE;
        }

        try {
            final File f = new File(path);
            // Only file URIs can have their folder created; for a document URI whose path does not
            // exist this returns NO_SPACE.
            if (!f.exists() && !createFolderStructure(mUri)) {
                return NO_SPACE;
            }
            return f.getUsableSpace();
        } catch (SecurityException e) {
            // A SecurityException while touching the path marks the location as needing
            // permission, so needsPermission() turns true and the location reports no space.
            mNeedsPermission = true;
        }
        return NO_SPACE;
    }

    private static boolean bothPrimary(StorageVolume currentVolume, StorageVolume volume) {
        // The primary check covers volumes that carry no UUID; both volumes must be non-null and
        // primary.
        return currentVolume != null
                && volume != null
                && currentVolume.isPrimary()               //used for case we don't have a UUID
                && volume.isPrimary();
    }

    private static boolean haveSameUuId(final StorageVolume mVolume, final StorageVolume volume) {
        // A UUID match needs a non-empty UUID on the current volume, so two volumes without UUIDs
        // never match here.
        return mVolume != null           //used for case one or both are not null (external device)
                && !TextUtils.isEmpty(mVolume.getUuid()) //and we have UUID to check
                && volume != null
                && mVolume.getUuid().equals(volume.getUuid());
    }

    private static boolean createFolderStructure(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // mkdirs creates any missing parent folders and returns false if creation fails, which
            // the caller turns into NO_SPACE.
            return (new File(uri.getPath())).mkdirs();
        }
        return false;
    }
}
