/*
 * Finds the storage volumes where captures can be saved and keeps a free-space figure for each
 * one. A private handler thread discovers volumes and measures space away from the main thread. It
 * sends each result to a main-looper handler, which adds new locations to the set and tells a
 * weakly held listener. After each capture, the pool either skips the costly space measurement or
 * re-measures every location, based on a skip counter. populateLocations must be called to fill
 * the set, and intents passed to handleStorageEvent let each location react to mount changes.
 */
package com.motorola.camera.saving.location;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.ArraySet;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The constructor starts the worker thread at once, so each pool owns one running handler thread
 * for its whole life.
 */
class StoragePool {

    private static final String TAG = StoragePool.class.getSimpleName();

    /**
     * These "what" codes mark messages posted to the main handler: a space measurement has
     * finished, or a new location has been built.
     */
    private static final int HANDLE_CALC_SPACE_COMPLETED = 1;
    private static final int HANDLE_NEW_STORAGE_LOCATION = 2;

    /**
     * Locations are added only from the main-looper handler. getLocations hands out a read-only
     * live view of this set, not a copy.
     */
    private Set<StorageLocation> mLocations = new ArraySet<StorageLocation>();
    /**
     * The reference is weak so the pool does not keep the listener alive. Once the listener is
     * collected, notifications are simply dropped.
     */
    private WeakReference<OnStorageChangeListener> mStorageListener =
            new WeakReference<OnStorageChangeListener>(null);
    /**
     * This counts consecutive captures that skipped re-measuring. The no-argument
     * calculateRemainingSpace sets it back to zero.
     */
    private int mCapturesSkipped;

    private StorageTankThread mHandlerThread;
    /**
     * Callbacks run on the main looper, so addLocation and the permission notification always
     * happen on the main thread, whichever thread sent the message.
     */
    private Handler mMainHandler;

    // Minimum number of bytes to skip refreshing remaining space.
    private static final int MEM_LIMIT_TO_SKIP_REFRESH = 200 * 2 * 1024 * 1000;
    // Maximum number of images to skip refreshing remaining space
    private static final int SKIP_CALC_REMAINING_SPACE = 10;

    // The base selection used by all queries in this file.
    private static final String[] CHILD_SELECTION = {Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_DOCUMENT_ID};

    StoragePool(OnStorageChangeListener listener) {
        mStorageListener = new WeakReference<>(listener);
        mCapturesSkipped = 0;

        // The callback returns false for an unknown "what", so the Handler falls back to its own
        // handleMessage.
        mMainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean handled = true;
                if (HANDLE_CALC_SPACE_COMPLETED == msg.what) {
                    StorageLocation location = (StorageLocation) msg.obj;
                    if (Util.DEBUG) {
                        Log.d(TAG, "remaining space updated " + location);
                    }

                    // location type 2: removable SD card reached through a persisted permission
                    if(location != null && location.getLocation() == 2 &&
                            location.needsPermission()) {
                        Notifier.getInstance().postNotify(Notifier.TYPE.STORAGE_PERMISSION, null);
                    }
                } else if (HANDLE_NEW_STORAGE_LOCATION == msg.what) {
                    StorageLocation location = (StorageLocation) msg.obj;
                    addLocation(location);
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        mHandlerThread = new StorageTankThread();
    }

    /**
     * The set is emptied right away but rebuilt later. Locations come back one by one as the
     * worker posts them, so getLocations may be empty or partial just after this call.
     */
    void populateLocations() {
        clearLocations();
        mHandlerThread.createStorageLocations();
    }

    void clearLocations() {
        mLocations.clear();
    }

    /**
     * The loop stops at the first location that cannot skip, so shouldSkip ends true only when
     * every location can skip. An empty set leaves it false, which runs a re-measure over nothing
     * and resets the counter.
     */
    void mediaCaptured(CameraData cameraData) {
        boolean shouldSkip = false;
        for (StorageLocation location : mLocations) {
            shouldSkip = shouldSkipCalcRemainingSpace(location, cameraData);
            if (!shouldSkip) {
                break;
            }
        }

        if (shouldSkip) {
            mCapturesSkipped++;
            if (Util.DEBUG) {
                Log.d(TAG, "skipping calculating remaining space");
            }
        } else {
            calculateRemainingSpace();
        }
    }

    /**
     * With no listener left, this does nothing.
     */
    private void notifyLocationChanged() {
        if (mStorageListener != null && mStorageListener.get() != null) {
            mStorageListener.get().onStorageChanged();
        }
    }

    Set<StorageLocation> getLocations() {
        return Collections.unmodifiableSet(mLocations);
    }

    /**
     * A null location is ignored. Its space measurement is queued on the worker before it is
     * inserted, so its figure arrives later through a completion message.
     */
    private void addLocation(StorageLocation location) {
        if (location == null) {
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "storage added " + location);
        }
        calculateRemainingSpace(location);
        mLocations.add(location);
        notifyLocationChanged();
    }

    // Skip calculating remaining space for each capture because it is an
    // expensive operation, instead use a counter to estimate if we need to
    // recalculate the space.
    private boolean shouldSkipCalcRemainingSpace(StorageLocation location, CameraData cameraData) {
        // Only data type 0 can skip. Example: a location with 1,000,000,000 bytes free is above
        // the 409,600,000-byte limit. With the counter at 3 the capture skips and the counter
        // becomes 4. Once the counter reaches 10, the next capture re-measures and resets it.
        return cameraData.getDataType() == 0 &&
                (location.getRemainingSpace() > MEM_LIMIT_TO_SKIP_REFRESH) &&
                (mCapturesSkipped < SKIP_CALC_REMAINING_SPACE);
    }

    void handleStorageEvent(Intent intent) {
        boolean mediaEvent = false;
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            mediaEvent = true;
        }

        // Each location that handles storage events decides whether the intent concerns it. It is
        // re-measured only if it says yes and is available. The listener is notified afterwards in
        // every case.
        for (StorageLocation location : mLocations) {
            if ((location instanceof OnStorageEvent) &&
                    ((OnStorageEvent) location).OnStorageEventReceived(intent)) {

                if (location.isAvailable()) {
                    calculateRemainingSpace(location);
                }
            }
        }
        notifyLocationChanged();
    }

    void calculateRemainingSpace() {
        for (StorageLocation location : mLocations) {
            calculateRemainingSpace(location);
        }
        mCapturesSkipped = 0;
    }

    /**
     * The measurement is only queued on the worker thread. The new value lands on the location
     * later.
     */
    private void calculateRemainingSpace(StorageLocation location) {
        mHandlerThread.calculateRemainingSpace(location);
    }

    private class StorageTankThread extends HandlerThread {
        // Allowed folder names for media saving in SD Card
        private static final String CAMERA = "Camera";

        private Handler mHandler;

        StorageTankThread() {
            super(TAG, -1);
            // The thread must be started before getLooper, which returns null for a thread that is
            // not running. Once started, getLooper waits until the looper is ready.
            start();
            mHandler = new Handler(getLooper());
        }

        /**
         * On the worker, one location per volume is built and posted to the main handler.
         * Non-primary volumes are passed over when the current user is not the system user.
         */
        private void createStorageLocations() {
            mHandler.post(() -> {
                StorageManager storageManager = (StorageManager) ARselfieApp.getInstance()
                        .getSystemService(Context.STORAGE_SERVICE);
                final List<StorageVolume> volumes = storageManager.getStorageVolumes();

                if (Util.DEBUG) {
                    Log.d(TAG, "found " + volumes.size() + " storage volumes");
                }

                for (StorageVolume volume : volumes) {
                    SdCard location = null;
                    if (Util.DEBUG) {
                        Log.d(TAG, "volume{desc=" + volume.getDescription(ARselfieApp.getInstance())
                                + ", state=" + volume.getState()
                                + ", uuid=" + volume.getUuid()
                                + ", emulated=" + volume.isEmulated()
                                + ", primary=" + volume.isPrimary()
                                + ", removable=" + volume.isRemovable()
                                + "}");
                    }

                    Uri uri;
                    if (!volume.isPrimary()) {
                        UserManager um = (UserManager) ARselfieApp.getInstance()
                                .getSystemService(Context.USER_SERVICE);

                        if (Util.DEBUG) {
                            Log.d(TAG, "isSystemUser: " + um.isSystemUser());
                        }

                        if (!um.isSystemUser()) {
                            // we just want to support permissions on primary user
                            continue;
                        }
                        // this volume is removable SDCard
                        String uuid = volume.getUuid();
                        ContentResolver resolver =
                                ARselfieApp.getInstance().getContentResolver();
                        // Only URI permissions this app has already persisted are considered.
                        // Nothing here asks the user for new access.
                        List<UriPermission> perms = resolver.getPersistedUriPermissions();
                        Uri tree = null;
                        for (UriPermission perm : perms) {
                            uri = perm.getUri();
                            if (Util.DEBUG) {
                                Log.d(TAG, "checking permission: " + uri);
                            }

                            // A match needs a persisted read-and-write permission whose last path
                            // segment starts with the volume's uuid. A volume with a null uuid
                            // never matches, so its tree stays null.
                            if (perm.isReadPermission() && perm.isWritePermission() && uuid != null
                                    && uri.getLastPathSegment().startsWith(uuid)) {
                                if (Util.DEBUG) {
                                    Log.d(TAG, "permission found");
                                }

                                // A tree URI is turned into the document URI of the tree's root so
                                // its children can be listed. A URI that is neither a tree nor a
                                // document URI is passed over, and the next permission is tried.
                                if (DocumentsContract.isTreeUri(uri)) {
                                    uri = DocumentsContract
                                            .buildDocumentUriUsingTree(uri,
                                                    DocumentsContract.getTreeDocumentId(uri));
                                } else if (!DocumentsContract.
                                        isDocumentUri(ARselfieApp.getInstance(), uri)) {
                                    if (Util.DEBUG) {
                                        Log.w(TAG, "Unknown uri " + uri);
                                    }
                                    continue;
                                }

                                // An existing Camera directory is reused; otherwise one is
                                // created. createDirectory may return null, which leaves tree
                                // null. The break means only the first matching permission is
                                // used.
                                tree = getChild(resolver, uri,
                                        DocumentsContract.Document.MIME_TYPE_DIR, CAMERA);
                                if (tree == null) {
                                    tree = createDirectory(resolver, uri, CAMERA);
                                }
                                break;
                            }
                        }
                        // The location is built even when no permission matched, with a null URI.
                        location = new SdCard(2, tree, volume);
                    } else {
                        // we have just one primary
                        uri = Uri.fromFile(
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DCIM))
                                .buildUpon()
                                .appendPath(CAMERA)
                                .build();

                        // The primary volume gets a file URI for the Camera folder inside the
                        // public DCIM directory.
                        location = new SdCard(1, uri, volume);
                    }
                    // The message is obtained from the worker handler, but sendMessage retargets
                    // it to the main handler, so it is delivered on the main thread to
                    // addLocation.
                    mMainHandler.sendMessage(
                            mHandler.obtainMessage(HANDLE_NEW_STORAGE_LOCATION, location));
                }
            });
        }

        private Uri getChild(ContentResolver resolver, Uri desc,
                String mimeType, String displayName) {
            if (desc == null || !DocumentsContract.isTreeUri(desc)) {
                return null;
            }

            // Returns null unless desc belongs to a document tree, since the tree document id is
            // read from it. Only the first child whose mime type and display name both match exactly is
            // returned.
            final Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(desc,
                    DocumentsContract.getTreeDocumentId(desc));
            Cursor c = null;
            try {
                c = resolver.query(childUri, CHILD_SELECTION, null, null, null);
                // A null cursor from the query is treated the same as having no matching child.
                while (c != null && c.moveToNext()) {
                    String type = c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE));
                    String name = c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME));
                    String documentId = c
                            .getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
                    if (type != null && name != null && documentId != null && type.equals(mimeType)
                            && name.equals(displayName)) {
                        // Found!
                        return DocumentsContract.buildDocumentUriUsingTree(desc, documentId);
                    }
                }
            } finally {
                // This also runs on the early return inside the loop, so the cursor is closed on
                // every path.
                Util.closeSilently(c);
            }

            return null;
        }

        /**
         * If the provider throws FileNotFoundException, this returns null instead of throwing, and
         * the caller keeps a null tree.
         */
        private Uri createDirectory(ContentResolver resolver, Uri docUri, String name) {
            if (Util.DEBUG) {
                Log.d(TAG, "create directory: docUri=" + docUri + ", name=" + name);
            }
            try {
                return DocumentsContract.createDocument(resolver,
                        docUri, DocumentsContract.Document.MIME_TYPE_DIR, name);
            } catch (FileNotFoundException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Could not create directory", e);
                }
            }
            return null;
        }

        /**
         * The worker is a single thread, so queued measurements run one at a time in posting
         * order. The value is stored on the worker before the completion message reaches the main
         * thread.
         */
        private void calculateRemainingSpace(StorageLocation location) {
            mHandler.post(() -> {
                long startTime = 0;
                if (Util.VERBOSE) {
                    startTime = SystemClock.elapsedRealtime();
                }
                long remainingSpace = location.calculateRemainingSpace();
                if (Util.VERBOSE) {
                    Log.v(TAG, "calc space for " + location.getUri() + " took "
                            + (SystemClock.elapsedRealtime() - startTime) + "ms");
                }
                location.setRemainingSpace(remainingSpace);
                mMainHandler.sendMessage(mHandler.obtainMessage(HANDLE_CALC_SPACE_COMPLETED,
                        location));
            });
        }
    }
}
