/*
 * Keeps a single shared object that tracks the storage locations through a StoragePool and decides
 * whether the current location has room for a shot, switching to another location when it does
 * not. It also offers file helpers for file, document and content URIs. Tracking is counted by
 * activity: the first register fills the pool, subscribes to save events and registers a media
 * broadcast receiver, and the unregister that empties the set undoes this. Broadcasts are
 * forwarded to the pool, which is built with this instance. onStorageChanged then hands the
 * locations to SettingsManager and to the weakly held listeners. The current location is the
 * pooled location whose type equals the STORAGE setting value.
 */
package com.motorola.camera.saving.location;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.DeviceProperties;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.settings.SettingsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

public class Storage implements OnStorageChangeListener, SaveListener {
    /** Debug TAG. */
    private static final String TAG = "Storage";

    /**
     * getPath joins this prefix with the two parts of a document id to form a filesystem path.
     */
    private static final String MOUNT_PATH = "/storage/";

    /**
     * createFile rethrows only exceptions whose message equals this text exactly; any other
     * failure while creating a file URI becomes a null result.
     */
    public static final String QUOTA_EXCEEDED = "Quota exceeded";

    /**
     * File size warning level, it is used to make some room for user pictures.
     */
    private static final long MIN_STORAGE_FOR_VIDEO = 204800000L;  // ~200 MB
    /** Warning level for no picture. */
    private static final long MIN_STORAGE_FOR_IMAGE = 51200000L;   // ~50 MB
    /** Max video file size when encryption is enabled. */
    private static final long MAX_FILE_SIZE_FOR_ENCRYPTION = (long)500 * 1024 * 1024;
    /**
     * 4294967295 is 2^32 − 1 bytes, the cap on video size when encryption is off.
     */
    private static final long MAX_ENCODED_FILE_SIZE = 4294967295L; //4GB
    /**
     * A floor for getMaxVideoFileSize of 262,144 bytes, so the recorder always gets a positive
     * limit even when free space is below the video reserve.
     */
    private static final long MIN_MEDIA_RECORDER_MAX_FILE_SIZE = 256 * 1024;   // 256 KB

    /**
     * Created lazily by the synchronized getInstance; the static helpers all go through it.
     */
    private static Storage sStorage;
    /**
     * A set, so registering the same activity twice adds it once; whether it is empty decides when
     * start and stop run.
     */
    private Set<Activity> mActivityList = new ArraySet<>();
    /**
     * Listeners are held weakly, so one that is never removed can still be garbage collected;
     * cleared entries are skipped by onStorageChanged and purged by removeStorageChangeListener.
     */
    private Set<WeakReference<OnStorageChangeListener>> mStorageChangeListeners = new ArraySet<>();
    private StoragePool mPool;
    /**
     * Registered only between start and stop; every matching broadcast is handed to the pool.
     */
    private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Util.DEBUG) Util.dump(TAG, intent);
            mPool.handleStorageEvent(intent);
        }
    };

    public static synchronized Storage getInstance() {
        if (sStorage == null) {
            sStorage = new Storage();
        }
        return sStorage;
    }

    private Storage() {
        // The pool receives this instance, which implements OnStorageChangeListener.
        mPool = new StoragePool(this);
    }

    @Override
    public void onStorageChanged() {
        if (Util.DEBUG) Log.d(TAG, "onStorageChanged");
        // Settings get the new location set before any registered listener is called.
        SettingsManager.onStorageChanged(mPool.getLocations());
        for (WeakReference<OnStorageChangeListener> weakRef : mStorageChangeListeners) {
            if(weakRef.get() != null) {
                // get() is read again here; listeners that have already been collected are
                // skipped.
                weakRef.get().onStorageChanged();
            }
        }
    }

    @Override
    public void onSaveComplete(final CameraData newCameraData) {
        // Each successful save is passed to the pool; this listener is subscribed only while
        // tracking is started.
        mPool.mediaCaptured(newCameraData);
    }

    @Override
    public void onSaveError(final CameraData currentData) {
        // do nothing
    }

    public static boolean register(final Activity activity) {
        Storage storage = getInstance();
        // Emptiness is checked before the add, so only the first registration triggers start, and
        // it uses the application context rather than the activity.
        boolean firstToRegister = storage.mActivityList.isEmpty();
        boolean added = storage.mActivityList.add(activity);
        if (firstToRegister) {
            Storage.start(activity.getApplicationContext());
        }
        return added;
    }

    public static boolean unregister(final Activity activity) {
        Storage storage = getInstance();
        boolean removed = storage.mActivityList.remove(activity);
        // Stop runs whenever the set is empty after the removal, even if this activity was never
        // registered; stop also clears the set.
        if (storage.mActivityList.isEmpty()) {
            Storage.stop(activity.getApplicationContext());
        }
        return removed;
    }

    public static void addStorageChangeListener(final OnStorageChangeListener listener) {
        getInstance().mStorageChangeListeners.add(new WeakReference<OnStorageChangeListener>(listener));
    }

    public static void removeStorageChangeListener(final OnStorageChangeListener listener) {
        Set<WeakReference<OnStorageChangeListener>> setStorageChangeListener = getInstance().mStorageChangeListeners;

        // Removal goes through the iterator; the break limits this to one removal after a match.
        for (Iterator<WeakReference<OnStorageChangeListener>> it = setStorageChangeListener.iterator(); it.hasNext(); ) {
            WeakReference<OnStorageChangeListener> weakRef = it.next();
            // Cleared references met before the match are dropped along the way.
            if(weakRef.get() == null){
                it.remove();
            } else if(weakRef.get() == listener) {
                it.remove();
                break;
            }
        }
    }

    public static Set<StorageLocation> getStorageLocations() {
        // Returns the pool's own set rather than a copy.
        return getInstance().mPool.getLocations();
    }

    public static Uri getUriForCurrentLocation() {
        StorageLocation currentLocation = getCurrentStorageLocation();
        // A location with a null URI starts out needing permission, so the code falls back to an
        // available location and tries to make it current. The alternate's URI is returned even
        // when switchLocationTo leaves the setting unchanged; the result is null when no alternate
        // exists.
        if (currentLocation == null || currentLocation.getUri() == null) {
            currentLocation = findAlternateLocation();
            if (currentLocation != null) {
                switchLocationTo(currentLocation);
            }
        }

        return currentLocation != null ? currentLocation.getUri() : null;
    }

    /**
     * Used before taking a photo/video to determinate if there is enough storage space available.
     *
     * @param shot type of the shot being taken
     * @return true if there is enough space, false otherwise
     */
    public static boolean hasSufficientSpaceFor(ShotType shot) {
        // Example: a video with 150,000,000 bytes left on the current location fails the
        // 204,800,000 reserve, so an alternate with enough room is tried.
        boolean hasSpace = hasSufficientSpace(getRemainingSpaceForCurrentLocation(), shot);

        if (!hasSpace) {
            StorageLocation alternateLocation = findAlternateLocation();
            if (alternateLocation != null) {
                hasSpace = hasSufficientSpace(alternateLocation.getRemainingSpace(), shot);

                if (hasSpace) {
                    switchLocationTo(alternateLocation);
                    // switchLocationTo changes the setting only when the location is allowed for
                    // the current camera, so this check yields false if the switch was refused,
                    // even though the alternate has room.
                    hasSpace = getCurrentStorageLocation() == alternateLocation;
                }
            }
        }
        return hasSpace;
    }

    public static long getRemainingSpaceForCurrentLocation() {
        final StorageLocation currentLocation = getCurrentStorageLocation();
        if(Util.DEBUG) Log.d(TAG, "checking remaining space for " + currentLocation);
        // With no current location the result is NO_SPACE, which fails both the image and the
        // video checks.
        return currentLocation != null ? currentLocation.getRemainingSpace() : StorageLocation.NO_SPACE;
    }

    /**
     * Returns the remaining storage space for the new video file to be recorded.
     *
     * @return Max video file size, in byte.
     */
    public static long getMaxVideoFileSize() {
        //we must leave some free space
        long maxVideoSize = Math.max(MIN_MEDIA_RECORDER_MAX_FILE_SIZE,
                Storage.getRemainingSpaceForCurrentLocation() - MIN_STORAGE_FOR_VIDEO);
        // Example: with 1,000,000,000 bytes free, 1,000,000,000 − 204,800,000 = 795,200,000; with
        // encryption it is capped to 524,288,000, and without it the 4 GB cap leaves 795,200,000.
        // With 100,000,000 free the difference is negative, so the 262,144 floor is returned.
        if (isEncryptionEnabled()) {
            maxVideoSize = Math.min(maxVideoSize, MAX_FILE_SIZE_FOR_ENCRYPTION);
        } else {
            maxVideoSize = Math.min(maxVideoSize, MAX_ENCODED_FILE_SIZE);
        }
        return maxVideoSize;
    }

    private static boolean isEncryptionEnabled() {
        // Only the property value 1 counts as encryption being enabled.
        return DeviceProperties.getInt(DeviceProperties.DEV_PROP_INT.MMC_ENCRYPTION) == 1;
    }

    public static StorageLocation getCurrentStorageLocation() {
        // Linear search over the pooled locations; the first one whose type equals the setting
        // wins, and null means no pooled location has that type.
        int currentLocation = (int) SettingsManager.get(SettingsManager.STORAGE).getValue();
        final Set<StorageLocation> locations = getStorageLocations();
        for (StorageLocation location : locations) {
            if (location.getLocation() == currentLocation) {
                return location;
            }
        }
        return null;
    }

    /**
     * Used to generate a file descriptor for the {@link Uri} informed.
     *
     * @param uri point to the file to get the descriptor
     * @return the generated file descriptor
     */
    public static ParcelFileDescriptor getFileDescriptor(final Uri uri) {
        if (uri == null) {
            return null;
        }
        final ARselfieApp app = ARselfieApp.getInstance();
        // File and content URIs are opened for read-write through the content resolver; a missing
        // file or any other scheme yields null.
        if (isFileUri(uri) || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                return app.getContentResolver().openFileDescriptor(uri, "rw");
            } catch (FileNotFoundException e) {
                if (Util.DEBUG) Log.d(TAG, "file not found: " + uri);
            }
        }

        return null;
    }

    public static String getPath(final Uri uri) {
        if (isFileUri(uri)) {
            return uri.getPath();
        }

        ARselfieApp context = ARselfieApp.getInstance();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The document id is split on File.pathSeparator and used only when it has exactly two
            // parts, e.g. "XXXX-XXXX:DCIM" becomes "/storage/XXXX-XXXX/DCIM".
            final String[] split = DocumentsContract.getDocumentId(uri).split(File.pathSeparator);
            if (split.length == 2) {
                return MOUNT_PATH + split[0] + File.separator + split[1];
            }
        }

        if(Util.DEBUG) Log.w(TAG, "url type not found " + uri);
        return null;
    }

    public static Uri createFile(final Uri parentUri, final FileName fileName) throws IOException {
        if (parentUri == null) {
            return null;
        }
        final ARselfieApp context = ARselfieApp.getInstance();
        long start = SystemClock.uptimeMillis();

        if (isFileUri(parentUri)) {
            try {
                final Uri fileUri = parentUri.buildUpon().appendPath(fileName.getName()).build();
                // createNewFile returns false when the file already exists, and the same URI is
                // returned in that case, so an existing file is reused.
                if (!new File(fileUri.getPath()).createNewFile()) {
                    return fileUri;
                }
                if (Util.DEBUG) Log.d(TAG, "createNewFile "
                        + fileUri.toString() + " dur:" + (SystemClock.uptimeMillis() - start));
                return fileUri;
            } catch (IOException | UnsupportedOperationException
                    | NullPointerException | IllegalArgumentException | SecurityException e) {
                if (Util.DEBUG) Log.d(TAG, "couldn't create file " + parentUri, e);
                // Except for the quota case, the exception is swallowed and the method returns
                // null.
                if (TextUtils.equals(e.getMessage(), QUOTA_EXCEEDED)) {
                    throw e;
                }
            }
            return null;
        }

        if (DocumentsContract.isDocumentUri(context, parentUri)) {
            // The MIME type comes from the file name's extension, and the document is created
            // under the parent document with that type and name.
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.createExtension());
            final Uri docUri = DocumentsContract.createDocument(context.getContentResolver(), parentUri, mimeType, fileName.getName());
            if (Util.DEBUG) Log.d(TAG, "createNewFile "
                    + parentUri.toString() + " dur:" + (SystemClock.uptimeMillis() - start) + " Uri:" + docUri);
            return docUri;
        }

        // Any other scheme produces no file.
        return null;
    }

    public static void removeFile(final Uri uri) {
        // Each call starts its own thread, so the caller is never told the outcome; failures are
        // only logged when debugging.
        new Thread() {
            private final Context context = ARselfieApp.getInstance();

            @Override
            public void run() {
                super.run();
                if (Util.DEBUG) Log.d(TAG, "deleting file: " + uri);
                try {
                    // Document URIs are content URIs too, so they are tried before the generic
                    // content branch and deleted through DocumentsContract rather than a resolver
                    // delete.
                    if (isFileUri(uri)) {
                        if (!new File(uri.getPath()).delete()) {
                            if (Util.DEBUG) Log.w(TAG, "Failed deleting: " + uri);
                        }
                    } else if (DocumentsContract.isDocumentUri(context, uri)) {
                        boolean ret = false;
                        try {
                            ret = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                        } catch (FileNotFoundException e) {
                            if (Util.DEBUG) Log.d(TAG, "Could not remove file", e);
                        }

                        if (!ret) {
                            if (Util.DEBUG) Log.w(TAG, "Failed deleting: " + uri);
                        }
                    } else if (isContentUri(uri)) {
                        int count = context.getContentResolver().delete(uri, null, null);
                        if (count == 0) {
                            if (Util.DEBUG) Log.w(TAG, "Failed deleting: " + uri);
                        }
                    }
                } catch (NullPointerException e) {
                    if (Util.DEBUG) Log.w(TAG, "uri is null", e);
                } catch (SecurityException e) {
                    if (Util.DEBUG) Log.w(TAG, "don't have permission to delete " + uri, e);
                }
            }
        }.start();
    }

    private static void start(final Context context) {
        final Storage storage = getInstance();
        // Locations are filled in before the save listener and the broadcast receiver are
        // attached.
        storage.mPool.populateLocations();
        SaveImageService.addSaveListener(storage);
        registerStorageEvents(context);
    }

    private static void stop(final Context context) {
        final Storage storage = getInstance();
        // The receiver is detached first so that no broadcast reaches the pool while it is being
        // cleared.
        unregisterStorageEvents(context);
        SaveImageService.removeSaveListener(storage);
        storage.mPool.clearLocations();
        storage.mActivityList.clear();
    }

    private static void registerStorageEvents(final Context context) {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        // Media broadcasts carry a file data URI, and a filter without a data scheme would match
        // only intents that have no data.
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        context.registerReceiver(getInstance().mMediaReceiver, filter);
    }

    private static void unregisterStorageEvents(final Context context) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; ignoring it lets stop run repeatedly.
            context.unregisterReceiver(getInstance().mMediaReceiver);
        } catch (IllegalArgumentException e) {
            //ignore
        }
    }

    private static boolean isFileUri(final Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    private static boolean isContentUri(final Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    private static StorageLocation findAlternateLocation() {
        final Set<StorageLocation> locations = getStorageLocations();
        StorageLocation alternate = null;
        for (StorageLocation location : locations) {
            // Unavailable locations and those reporting negative space are skipped. Among the
            // rest, INTERNAL ends the search; otherwise the last candidate in iteration order is
            // used. The shot thresholds are not applied here, because callers check space
            // afterwards.
            if (!location.isAvailable() || location.getRemainingSpace() < StorageLocation.NO_SPACE) {
                continue;
            }
            alternate = location;
            //internal storage is preferred
            if (location.getLocation() == StorageLocation.INTERNAL) {
                break;
            }
        }
        return alternate;
    }

    public static boolean hasSufficientSpace(final long remainSpace, final ShotType shotType) {
        boolean hasEnoughSpace = false;
        if (shotType.isVideo()) {
            // The comparison is strict: exactly 204,800,000 bytes is not enough for video, and
            // exactly 51,200,000 is not enough for an image.
            hasEnoughSpace = remainSpace > MIN_STORAGE_FOR_VIDEO;
        } else {
            hasEnoughSpace = remainSpace > MIN_STORAGE_FOR_IMAGE;
        }
        return hasEnoughSpace;
    }

    /**
     * Switches {@link SettingsManager#STORAGE} location to the one informed, if that location is
     * allowed for the current camera, and notifies the user about the switch.
     *
     * @param alternateLocation the location to switch the storage
     */
    private static void switchLocationTo(final StorageLocation alternateLocation) {
        // If the location is not among the values allowed for the current camera, nothing changes
        // and no toast is shown.
        if (SettingsManager.get(SettingsManager.STORAGE)
                .getAllowedSupportedValues(SettingsManager.getCurrentCameraId())
                .contains(alternateLocation.getLocation())) {
            SettingsManager.set(SettingsManager.STORAGE, alternateLocation.getLocation());
            showStorageSwitchMessage();
        }
    }

    /**
     * Shows a message to the user when a storage switch is done.
     */
    private static void showStorageSwitchMessage() {
        // The setting is read back after the switch; any value other than INTERNAL is named as
        // external storage.
        final int storageSettings = (int) SettingsManager.get(SettingsManager.STORAGE).getValue();
        final Integer storageNameResource = (storageSettings == StorageLocation.INTERNAL)
                ? R.string.internal_storage
                : R.string.external_storage;

        final ARselfieApp context = ARselfieApp.getInstance();
        final String toastMsg = String.format(context.getString(R.string.dialog_switch_storage),
                context.getString(storageNameResource));
        Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, toastMsg);
    }
}
