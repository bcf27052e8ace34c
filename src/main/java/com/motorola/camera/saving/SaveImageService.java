/*
 * Queues captured photos for background saving, registers each saved photo or video in the Android
 * MediaStore, and reports the outcome to registered listeners. A lazily created singleton starts
 * two looper threads: a save thread that takes image containers off a memory-accounted queue, and
 * a MediaStoreThread that runs MediaStore inserts through a retrying content client. Callers first
 * check canSave against a memory budget derived from the device memory class, then call saveImage,
 * which queues the container and posts one matching processing runnable. Video records go through
 * updateMediaStoreAsync on the media store thread, or through updateMediaStoreSync on the caller's
 * thread. Success and failure callbacks are posted through the application to every live
 * SaveListener.
 */
package com.motorola.camera.saving;

import android.app.ActivityManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.util.Log;

import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.makernotes.MotMakerNotesParser;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.utility.ExifUtility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class SaveImageService {
    private static final String TAG = SaveImageService.class.getSimpleName();

    private static final long MB = 1048576; // 1024 * 1024
    /**
     * The max number of times to retry writing to com.android.providers.media.MediaProvider
     */
    private static final int RETRY_COUNT = 5;

    private static final String GPS_DATE_FORMAT_STR = "yyyy:MM:dd";
    private static final String GPS_TIME_FORMAT_STR = "kk/1,mm/1,ss/1";
    private static final String DATETIME_FORMAT_STR = "yyyy:MM:dd kk:mm:ss";
    private static final String MIME_TYPE_DNG = "image/dng";
    private static final String MIME_TYPE_JPEG = "image/jpeg";

    private static final String TITLE = "title";
    private static final String FILE_PATH = "file_path";
    private static final String CAPTURE_TIME = "capture_time";
    private static final String URI = "uri";
    private static final String SEQ_ID = "seq_id";
    private static final String ORIENTATION = "orientation";
    private static final String THUMB_DATA = "thumb_data";
    private static final String DATA_SIZE = "data_size";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String SNAP_TYPE = "snap_type";
    private static final String IS_RAW = "is_raw";

    /**
     * Matches MediaStore rows by their file path column; insertMediaStore uses it to delete a row
     * left behind by a failed insert.
     */
    private static final String DELETE_SELECTION = MediaColumns.DATA + " = ?";
    private static final String PERIOD = ".";

    private static final String AUTHORITY_MEDIA = "media";

    private static final String LOCATION = "location";

    /**
     * Message codes: the save handler runs only SAVE_IMAGE_MSG runnables, and the media store
     * handler runs MEDIA_STORE_MSG runnables or handles RELEASE_CLIENT_MSG.
     */
    private static final int SAVE_IMAGE_MSG = 2;
    private static final int MEDIA_STORE_MSG = 3;
    private static final int RELEASE_CLIENT_MSG = 4;

    private static DateFormat mDateTimeStampFormat;

    private static DateFormat mGPSDateStampFormat;

    private static DateFormat mGPSTimeStampFormat;

    /**
     * Byte budget for queued images, set once in the constructor from the memory class; canSave
     * and processImage compare it with the queue's running total.
     */
    private long mMaxAvailableMemory;
    /**
     * Guarded by its own monitor, the same lock its synchronized offer and poll take, so canSave
     * and processImage see a consistent size and byte total.
     */
    private final SaveQueue mSaveQueue = new SaveQueue();
    /**
     * Holds pending video updates; each offer in updateMediaStoreAsync is paired with exactly one
     * poll on the media store thread.
     */
    private final LinkedBlockingQueue<UpdateContainer> mUpdateQueue =
            new LinkedBlockingQueue<UpdateContainer>();

    /**
     * Backed by a WeakHashMap, so a listener nobody else references drops out without
     * removeSaveListener; every access locks the set itself.
     */
    private final Set<SaveListener> mSaveListeners =
            Collections.newSetFromMap(new WeakHashMap<SaveListener, Boolean>());

    /**
     * Volatile because both handlers are assigned on the constructing thread and then read from
     * the caller and worker threads.
     */
    private volatile Handler mServiceHandler;
    private volatile Handler mMediaStoreHandler;

    /**
     * The most recent listener that canSave turned away, replaced on each refusal; processImage
     * checks it every time it takes an image.
     */
    private MemoryAvailableListener mMemoryAvailableListener;

    /**
     * Holder idiom: the JVM initializes this class only on the first getInstance call, so the
     * singleton and its threads are created once and lazily, with no explicit locking.
     */
    private static final class LazyLoader {
        private static final SaveImageService INSTANCE = new SaveImageService();
    }

    /**
     * Builds the memory budget and starts both worker threads, so the first static call that
     * reaches getInstance pays that cost.
     */
    private SaveImageService() {
        ActivityManager am = (ActivityManager) ARselfieApp.getInstance().getSystemService(
                Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        // The sum is truncated to whole megabytes before scaling. For memory class 256: 65536/450
        // ≈ 145.64, plus 5.12, plus 10 ≈ 160.76, giving 160 MB. For class 192: 81.92 + 3.84 + 10 =
        // 95.76, giving 95 MB.
        mMaxAvailableMemory = (long)(Math.pow(memoryClass, 2) / 450 + memoryClass / 50.0 + 10)
                * MB;

        if (Util.DEBUG) {
            Log.d(TAG, "Max image queue size: " + mMaxAvailableMemory + " for memory class:"
                    + memoryClass);
        }
        startService();
    }

    private static SaveImageService getInstance() {
        return LazyLoader.INSTANCE;
    }

    /**
     * Add an SaveListener.
     *
     * @param listener Listener to call when an image has been saved.
     */
    public static void addSaveListener(SaveListener listener) {
        if (Util.DEBUG) {
            Log.d(TAG, "addSaveListener: " + listener);
        }
        SaveImageService instance = getInstance();
        // Locks the listener set because sendFileSave iterates it on another thread.
        synchronized (instance.mSaveListeners) {
            if (!instance.mSaveListeners.contains(listener)) {
                instance.mSaveListeners.add(listener);
            }
        }
    }

    /**
     * Remove an SaveListener.
     *
     * @param listener Listener to remove.
     */
    public static void removeSaveListener(SaveListener listener) {
        if (Util.DEBUG) {
            Log.d(TAG, "removeSaveListener: " + listener);
        }
        SaveImageService instance = getInstance();
        synchronized (instance.mSaveListeners) {
            if (instance.mSaveListeners.contains(listener)) {
                instance.mSaveListeners.remove(listener);
            }
        }
    }

    /**
     * Exposes the looper of the image save thread so callers can post their own work to it.
     */
    public static Handler getSaveHandler() {
        return getInstance().mServiceHandler;
    }

    /**
     * Save the image in the background
     *
     * @param mediaData - Captured image data
     */
    public static void saveImage(CapturedImageMediaData mediaData) {
        if (Util.DEBUG) {
            Log.d(TAG, "saveImage " + mediaData.getCaptureRecord().mSeqId);
        }
        SaveImageService instance = getInstance();
        // Queue first, then post the runnable: each processImage call polls one entry, and this
        // order ensures an entry is present when it runs.
        instance.mSaveQueue.offer(new ImageContainer(mediaData));
        instance.addSaveRunnable(instance::processImage);
    }

    /**
     * Save the image in the background
     *
     * @param holder the holder of the captured photo
     */
    public static void saveImage(MotFaceMask.Holder holder) {
        if (Util.DEBUG) {
            Log.d(TAG, "saveImage " + holder.getCaptureRecord().mSeqId);
        }
        SaveImageService instance = getInstance();
        instance.mSaveQueue.offer(new ImageContainer(holder));
        instance.addSaveRunnable(instance::processImage);
    }

    /**
     * Update video in the background
     *
     * @param rec - Captured video data
     */
    public static void updateMediaStoreAsync(CaptureRecord rec, ContentValues values) {
        SaveImageService instance = getInstance();
        // Keeps the record's file descriptor, which updateMediaStorePriv closes once the insert is
        // done.
        instance.mUpdateQueue.offer(
                new UpdateContainer(rec.mSeqId, rec.mStorageLocation, rec.mFileDescriptor, values));
        // The runnable polls rather than holding this container, but the handler is serial and the
        // queue is FIFO, so each runnable takes the oldest pending update.
        instance.addMediaStoreRunnable(() -> updateMediaStorePriv(getInstance().mUpdateQueue.poll()));
    }

    /**
     * Synchronously saves the video to MediaStore
     *
     * Warning: This method can block for a long period of time
     *
     * @param seqId SequenceIdentifier for the Update Container
     * @param uri Uri for the Update Container
     * @param values ContentValues for the Update Container
     * @return the content url
     */
    public static Uri updateMediaStoreSync(SequenceIdentifier seqId, Uri uri,
            ContentValues values) {
        // Runs the insert, scan and notification on the calling thread and has no file descriptor
        // to close.
        return updateMediaStorePriv(new UpdateContainer(seqId, uri, values));
    }

    /**
     * Treats width × height as the byte cost of a picture. With a 160 MB budget (167,772,160) and
     * 40 MB queued, a 4000×3000 request (12,000,000) passes. On refusal, the listener is stored so
     * processImage can call it back once enough is freed.
     */
    public static boolean canSave(int imageWidth, int imageHeight, MemoryListener listener) {
        SaveImageService instance = getInstance();
        synchronized (instance.mSaveQueue) {
            int picSize = imageWidth * imageHeight;
            if (Util.VERBOSE) {
                Log.v(TAG, "canSave - " + imageWidth + "x" + imageHeight + "=" + picSize
                        + " used:" + instance.mSaveQueue.getMemoryUsed() + " max:"
                        + instance.mMaxAvailableMemory);
            }
            // The product is widened to long here, so large dimensions cannot overflow this
            // comparison; picSize above is used only for logging.
            boolean canSave = (instance.mMaxAvailableMemory -
                    instance.mSaveQueue.getMemoryUsed() > (long) imageWidth * imageHeight);
            if (!canSave) {
                // Passes width and height as the picture size and count, so processImage later
                // waits for more than width × height free bytes.
                instance.mMemoryAvailableListener = new MemoryAvailableListener(
                        imageWidth, imageHeight, listener);
            }
            return canSave;
        }
    }

    /**
     * Locks the queue so the count agrees with a concurrent offer or poll.
     */
    public static int getSaveQueueSize() {
        SaveImageService instance = getInstance();
        synchronized (instance.mSaveQueue) {
            return instance.mSaveQueue.size();
        }
    }

    /**
     * Copies exposure mode, orientation, dimensions, the ALTM flag and the EXIF thumbnail from the
     * parsed metadata into the container. Null metadata leaves the container defaults: exposure
     * -1, the rest zero or null.
     */
    private static void parseExifInfo(ImageContainer data) {

        CapturedImageMediaData mediaData = data.mMediaData;
        mediaData.getCaptureRecord();
        mediaData.processExif();
        Metadata metadata = mediaData.getMetadata();
        // A MetadataException stops the remaining EXIF reads in the try block, but maker notes and
        // the thumbnail are still read below.
        if (metadata != null) {
            try {
                data.mExposureMode = ExifUtility.getExifIntValue(metadata,
                        ExifSubIFDDirectory.class,
                        ExifSubIFDDirectory.TAG_EXPOSURE_MODE, -1);

                // A missing orientation tag defaults to 1 before ExifUtility converts the tag to
                // the orientation stored on the container.
                int orientation = ExifUtility.getExifIntValue(metadata,
                        ExifIFD0Directory.class,
                        ExifIFD0Directory.TAG_ORIENTATION, 1);
                orientation = ExifUtility.getOrientationFromExif(orientation);
                data.mOrientation = orientation;

                data.mWidth = ExifUtility.getExifIntValue(metadata,
                        ExifSubIFDDirectory.class,
                        ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH, 0);

                data.mHeight = ExifUtility.getExifIntValue(metadata,
                        ExifSubIFDDirectory.class,
                        ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT, 0);
            } catch (MetadataException me) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Failed to read exif info");
                }
            }

            // The ALTM tag is parsed as an integer; a non-numeric value is ignored and
            // mAltmAttempted stays 0.
            MakerNotes notes = mediaData.getMakerNotes();
            if (notes != null) {
                String altmAttempted = "";
                try {
                    altmAttempted = notes.getTag(MotMakerNotesParser.Tags.TAG_ALTM_ATTEMPTED);
                    if (altmAttempted != null) {
                        data.mAltmAttempted = Integer.parseInt(altmAttempted);
                        if (Util.DEBUG) {
                            Log.d(TAG, "ALTM attempted");
                        }
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            data.mThumbData = ExifUtility.getThumbnailFromExif(metadata);
        }
    }

    /**
     * Collects everything the insert needs into one Bundle and the listener payload into a second,
     * then posts the insert to the target handler. The insert must run on a MediaStoreThread
     * because insertMediaStore casts the current thread to one.
     */
    private static void processForMediaStore(final ImageContainer data, Handler target) {
        ImageCaptureRecord record = data.getCaptureRecord();
        final Uri uri = data.getStoredUri();
        // With no stored URI there is nothing to register, so no listener is told about this
        // image.
        if (uri == null) {
            return;
        }
        // Two different paths are kept: the URI path goes to listeners, and the Storage path
        // becomes the MediaStore data column.
        final String fileName = uri.getPath();
        final String path = Storage.getPath(uri);

        final Bundle bundle = new Bundle();
        bundle.putLong(CAPTURE_TIME, record.mCaptureTime);
        bundle.putParcelable(LOCATION, record.mGpsLocation);
        bundle.putInt(ORIENTATION, data.mOrientation);
        bundle.putInt(WIDTH, data.mWidth);
        bundle.putInt(HEIGHT, data.mHeight);
        bundle.putInt(DATA_SIZE, data.getDataSize());
        bundle.putParcelable(URI, uri);
        bundle.putParcelable(SEQ_ID, record.mSeqId);
        bundle.putInt(SNAP_TYPE, data.getSnapType());
        bundle.putString(FILE_PATH, path);
        // The title is the record's file name without its last extension, for example IMG_001.jpg
        // becomes IMG_001.
        String title = getTitle(record.mFileName.getName());
        bundle.putString(TITLE, title);
        bundle.putByteArray(THUMB_DATA, data.mThumbData);
        final boolean isRaw = data.isRawData();
        bundle.putBoolean(IS_RAW, isRaw);

        // The listener payload uses upper-case keys, separate from the bundle keys used for the
        // insert, and gains the inserted URI only after a successful insert.
        final Bundle args = new Bundle();
        args.putParcelable("SEQ_ID", record.mSeqId);
        CapturedImageMediaData.SnapType snapType =
                CapturedImageMediaData.SnapType.fromIdx(bundle.getInt(SNAP_TYPE));
        final boolean isBestShot = CapturedImageMediaData.SnapType.BEST_SHOT == snapType;
        args.putBoolean("BEST_SHOT", isBestShot);
        args.putByteArray("THUMB_DATA", data.mThumbData);
        args.putString(FILE_PATH, fileName);

        // The runnable runs later on the media store thread, so both bundles are finished before
        // it is posted.
        target.sendMessage(target.obtainMessage(MEDIA_STORE_MSG, (Runnable) () -> {
            Uri insertedUri = insertFileInMediaStore(bundle);
            // A null URI means every retry in insertMediaStore failed; listeners get an error
            // carrying the file path and no URI.
            if (insertedUri == null) {
                Log.e(TAG, "Unable to connect to MediaStore");
                sendFileSave(new CameraData(null, fileName, 0), false);
                return;
            }

            args.putParcelable(URI, insertedUri);

            sendNotifications(args);
        }));
    }

    private static void saveDuplicatePhoto(ImageContainer data) {
        ImageCaptureRecord imageRec = (ImageCaptureRecord) data.mMediaData.getCaptureRecord();
    }

    /**
     * Applies the snap type's suffix to the record's file name and sets attributes for manual
     * exposure (mode 1) and an attempted ALTM (value 1). The name is renamed only when the suffix
     * is non-empty; the attributes are set either way.
     */
    private static void appendSuffix(ImageContainer data) {
        ImageCaptureRecord imageRec = (ImageCaptureRecord) data.mMediaData.getCaptureRecord();
        CapturedImageMediaData.SnapType snap = data.mMediaData.getSnapType();
        FileName fileName = imageRec.mFileName;
        StringBuilder sb = new StringBuilder("");
        if (snap.hasSuffix()) {
            sb.append(snap.mSuffix);
        }
        if (data.mExposureMode == 1) { // 1 is manual exposure mode setting
            fileName.setAttribute(8);
        }
        if (data.mAltmAttempted == 1) { // 1 is altm attempted
            fileName.setAttribute(1);
        }
        String suffix = sb.toString();
        if (!TextUtils.isEmpty(suffix)) {
            fileName.suffix(suffix);
            if (Util.DEBUG) {
                Log.d(TAG, "Rename to filename: " + fileName.getName());
            }
        }
    }

    /**
     * Cuts at the last period only: a.b.jpg gives a.b, a name with no period is returned
     * unchanged, and .jpg gives an empty title.
     */
    private static String getTitle(String fileName) {
        int pos = fileName.lastIndexOf(PERIOD);
        if (pos >= 0) {
            fileName = fileName.substring(0, pos);
        }
        return fileName;
    }

    /**
     * Opens a descriptor for the URI through Storage and writes the buffer's entire backing array.
     * Returns true only when more than zero bytes were written, so an empty array, an I/O error or
     * a SecurityException all yield false.
     */
    public static boolean writeToFile(ByteBuffer data, Uri uri) {
        FileOutputStream out = null;
        ParcelFileDescriptor fd = null;
        try {
            fd = Storage.getFileDescriptor(uri);

            // Bail out early if no valid file descriptor could be opened.
            if (fd == null) {
                return false;
            }
            // The stream wraps the descriptor without owning it.
            out = new FileOutputStream(fd.getFileDescriptor());
            if (Util.DEBUG) {
                long startTime = SystemClock.currentThreadTimeMillis();
                int bytesWritten = writeToFile(data, out);
                Log.d(TAG, "Wrote " + bytesWritten + "B in "
                        + (SystemClock.currentThreadTimeMillis() - startTime) + "ms to " + uri);
                return bytesWritten > 0;
            }
            // Same write as the debug branch above, without timing and logging.
            return writeToFile(data, out) > 0;
        } catch (SecurityException e1) {
            if (Util.DEBUG) {
                Log.e(TAG, "write failed", e1);
            }
        } finally {
            // The stream does not own the descriptor it wraps, so both are closed here.
            Util.closeSilently(out);
            Util.closeSilently(fd);
        }
        return false;
    }

    /**
     * Writes the whole backing array regardless of the buffer's position or limit, and requires an
     * array-backed buffer. Returns the array length on success and 0 after an IOException.
     */
    private static int writeToFile(ByteBuffer data, FileOutputStream out) {
        try {
            out.write(data.array());
            return data.array().length;
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.e(TAG, "write failed", e);
            }
            return 0;
        }
    }

    /**
     * Maps the bundle onto MediaStore image columns and inserts into external images. The display
     * name and MIME type switch on the raw flag: DNG for raw, JPEG otherwise.
     */
    private static Uri insertFileInMediaStore(Bundle args) {
        if (Util.DEBUG) {
            Log.d(TAG, "Insert in MS: " + args);
        }
        boolean isDNG = args.getBoolean(IS_RAW);

        // Capacity 9 matches the nine columns always set; the two location columns are added only
        // when there is a location.
        ContentValues values = new ContentValues(9);
        values.put(MediaColumns.TITLE, args.getString(TITLE));
        String displayName = args.getString(TITLE) + (isDNG ? ".dng" : ".jpg");
        values.put(MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaColumns.DATA, args.getString(FILE_PATH));
        values.put(MediaColumns.SIZE, args.getInt(DATA_SIZE));
        values.put(MediaColumns.WIDTH, args.getInt(WIDTH));
        values.put(MediaColumns.HEIGHT, args.getInt(HEIGHT));
        values.put(MediaColumns.DATE_TAKEN, args.getLong(CAPTURE_TIME));
        values.put(MediaColumns.MIME_TYPE, isDNG ? MIME_TYPE_DNG : MIME_TYPE_JPEG);
        values.put(MediaColumns.ORIENTATION, args.getInt(ORIENTATION));

        Uri contentUri = Images.Media.EXTERNAL_CONTENT_URI;

        Location loc = (Location) args.getParcelable(LOCATION);

        // Latitude and longitude are written only for non-raw images that carry a GPS location.
        if ((null != loc) && !isDNG) {
            values.put(Images.Media.LATITUDE, loc.getLatitude());
            values.put(Images.Media.LONGITUDE, loc.getLongitude());
        }

        return insertMediaStore(contentUri, values);
    }

    /**
     * Inserts into MediaStore, retrying up to RETRY_COUNT times and reconnecting
     * the content client after each failure.
     */
    private static Uri insertMediaStore(Uri baseUri, ContentValues values) {
        // Must run on the media store thread, otherwise the cast fails. Makes up to RETRY_COUNT
        // (5) attempts. After each failure the thread reconnects its client and deletes any row
        // already holding the same file path, so a half-finished insert does not leave a
        // duplicate.
        ContentProviderClient client;
        MediaStoreThread thread = (MediaStoreThread) Thread.currentThread();
        Uri insertedUri = null;
        boolean failedInsert = true;
        // The loop ends at the first non-null URI; after five failures the result is null.
        for (int i = 0; i < RETRY_COUNT && failedInsert; i++) {
            client = thread.getContentClient();
            if (client != null) {
                try {
                    insertedUri = client.insert(baseUri, values);
                } catch (DeadObjectException doe) {
                    //If this exception occurs, the provider is not available.
                    Log.e(TAG, "Failed to insert MediaStore, provider isn't available!");
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to insert MediaStore", e);
                } catch (UnsupportedOperationException eise) {
                    //No primary storage defined yet
                    Log.e(TAG, "Failed to insert MediaStore,No primary storage defined yet", eise);
                }
            }
            // A null client counts as a failure as well, so the reconnect runs even when no insert
            // was attempted.
            if (insertedUri == null) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Failed to insert in media store, trying again");
                }
                // Reconnects before the cleanup delete so the delete does not reuse a client that
                // just failed.
                thread.reconnectContentClient();
                client = thread.getContentClient();
                if (client != null) {
                    //If a failure occurred, delete any entry that may have been created.
                    try {
                        // Deletion errors are ignored; the next attempt proceeds either way.
                        int deleted = client.delete(baseUri, DELETE_SELECTION,
                                new String[]{(String) values.get(MediaColumns.DATA)});
                        if (Util.DEBUG) {
                            Log.d(TAG, "Deleted entry count:" + deleted);
                        }
                    } catch (RemoteException re) {
                        //ignore;
                    }
                }
            } else {
                failedInsert = false;
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "Inserted in MS: " + (insertedUri == null ? "FAILED" : insertedUri));
        }

        return insertedUri;
    }

    /**
     * Notifies success only if the payload holds an inserted URI; otherwise it sends nothing.
     */
    private static void sendNotifications(Bundle bundle) {
        Uri uri = (Uri) bundle.getParcelable(URI);
        if (uri != null) {
            // The payload bundle travels with the CameraData so listeners receive the sequence id,
            // best-shot flag and thumbnail.
            sendFileSave(new CameraData(uri, bundle.getString(FILE_PATH), 0, bundle), true);
        }
    }

    /**
     * Posts the callback through the application instead of calling it on the worker thread. The
     * set is locked while it is iterated, so add and remove wait until every listener has been
     * called.
     */
    private static void sendFileSave(CameraData capturedItem, boolean success) {
        ARselfieApp.getInstance().postRunnable(() -> {
            SaveImageService instance = getInstance();
            synchronized (instance.mSaveListeners) {
                for (SaveListener listener : instance.mSaveListeners) {
                    if (success) {
                        listener.onSaveComplete(capturedItem);
                    } else {
                        listener.onSaveError(capturedItem);
                    }
                }
            }
        });
    }

    /**
     * Updates video data into MediaStore
     */
    private static Uri updateMediaStorePriv(UpdateContainer container) {
        // A null container comes from polling an empty update queue and is treated as nothing to
        // do.
        if (container == null) {
            return null;
        }

        Context c = ARselfieApp.getInstance();
        Uri uri = null;

        try {
            // Any exception from the resolver leaves the URI null; the scan and descriptor cleanup
            // below still run.
            uri = c.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    container.mContentValues);
            if (Util.VERBOSE) {
                Log.v(TAG, "Current video URI: " + uri);
            }
        } catch (Exception e) {
            // We failed to insert into the database.
            uri = null;
            if (Util.VERBOSE) {
                Log.v(TAG, "Current video URI: " + uri);
            }
        }

        // Requires the content values to carry the data column, which supplies the path for the
        // scan and the notification.
        final String filename = container.mContentValues.get(MediaColumns.DATA).toString();

        // The descriptor is closed and cleared whether or not the insert succeeded.
        Util.closeSilently(container.mFileDescripter);
        container.mFileDescripter = null;

        MediaScannerConnection.scanFile(
                c, new String[]{filename}, null, null);
        // Only a successful insert notifies listeners, with type 1 and the sequence id; a failed
        // insert produces no callback.
        if (uri != null) {
            Bundle args = new Bundle();
            args.putParcelable("SEQ_ID", container.mSeqId);
            sendFileSave(new CameraData(uri, filename,
                    1, args), true);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Updated MediaStore for: " + uri);
        }

        return uri;
    }

    /**
     * Starts both worker threads. getLooper blocks until each thread has prepared its looper, so
     * both handlers are usable once the constructor returns.
     */
    private void startService() {
        if (Util.DEBUG) {
            Log.d(TAG, "startService");
        }
        //start the thread for image processing
        HandlerThread worker = new HandlerThread(TAG);
        worker.start();
        Looper looper = worker.getLooper();
        // Ignores any message other than SAVE_IMAGE_MSG but still reports it as handled.
        mServiceHandler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (SAVE_IMAGE_MSG == msg.what) {
                    ((Runnable) msg.obj).run();
                }
                return true;
            }
        });
        //start the thread for media store operations
        HandlerThread mediaStore = new MediaStoreThread();
        // MediaStoreThread supplies the content client used by insertMediaStore on this thread.
        mediaStore.start();
        Looper mediaStoreLooper = mediaStore.getLooper();
        // Runs insert runnables in order and, on RELEASE_CLIENT_MSG, releases the client and quits
        // the looper.
        mMediaStoreHandler = new Handler(mediaStoreLooper, msg -> {
            if (MEDIA_STORE_MSG == msg.what) {
                ((Runnable) msg.obj).run();
            } else if (RELEASE_CLIENT_MSG == msg.what) {
                // The client belongs to this thread, so it is released here rather than from the
                // caller.
                MediaStoreThread mediaStoreThread = (MediaStoreThread) Thread.currentThread();
                mediaStoreThread.releaseContentClient();
                if (Util.DEBUG) {
                    Log.d(TAG, "Shutting down media store service handler");
                }
                // quitSafely lets messages already due run first; anything sent after the quit is
                // not delivered.
                mMediaStoreHandler.getLooper().quitSafely();
            }
            return true;
        });
    }

    /**
     * Messages run one at a time on the save thread in the order they were posted.
     */
    private void addSaveRunnable(Runnable runnable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(SAVE_IMAGE_MSG, runnable));
    }

    private void addMediaStoreRunnable(Runnable runnable) {
        // The message is taken from the save handler's pool, but sendMessage delivers it to the
        // media store handler.
        mMediaStoreHandler.sendMessage(mServiceHandler.obtainMessage(MEDIA_STORE_MSG, runnable));
    }

    /**
     * Takes exactly one queued image per posted runnable and, while still holding the queue lock,
     * checks whether the refused listener from canSave can be woken now that this entry's bytes
     * are released. The image is processed after the lock is dropped.
     */
    private void processImage() {
        ImageContainer data;
        synchronized (mSaveQueue) {
            // poll subtracts this entry's size from the running total, so the check below already
            // counts the memory just freed.
            data = mSaveQueue.poll();
            if (mMemoryAvailableListener != null) {
                // Example: budget 160 MB, 100 MB still queued after the poll, pending size
                // 4000×3000 = 12,000,000 bytes; 60 MB free exceeds that, so the listener is
                // notified.
                if ((mMaxAvailableMemory - mSaveQueue.getMemoryUsed()) > (mMemoryAvailableListener.mPicSize
                        * mMemoryAvailableListener.mNumPics)) {
                    final MemoryListener listener = mMemoryAvailableListener.mListener.get();
                    if (listener != null) {
                        // The callback runs through the application rather than on the save
                        // thread. The pending listener is kept, so later polls may notify it again
                        // while memory remains free.
                        ARselfieApp.getInstance().postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMemoryAvailable();
                            }
                        });
                    }
                }
            }
        }
        // Runs outside the queue lock so canSave and saveImage callers are not blocked while the
        // image is handled.
        addImage(data);
    }


    /**
     * Reports a failure if the capture record carries an error message. Otherwise it hands the
     * image to the media store thread; any exception while preparing that hand-off is also
     * reported as a save error.
     */
    private void addImage(ImageContainer data) {
        if (Util.VERBOSE) {
            Log.v(TAG, "processing image " + data);
        }
        // The shot bundle's error message decides the path: if present, the error is passed on to
        // listeners and no MediaStore insert is made.
        String errorMessage = (String) data.getCaptureRecord().mShotBundle
                .get("error_message");
        if (errorMessage != null) {
            Bundle bundle = new Bundle(1);
            bundle.putString("error_message",
                    errorMessage);
            // The error notice carries the file path when the holder has a URI, or null otherwise.
            Uri uri = data.mHolder.getUri();
            sendFileSave(new CameraData(null, uri == null ? null : uri.getPath(),
                    0, bundle), false);
        } else {
            try {
                processForMediaStore(data, mMediaStoreHandler);
            } catch (Exception e) {
                // No error message is available in this branch, so the CameraData is built without
                // a bundle.
                Uri uri = data.mHolder.getUri();
                sendFileSave(new CameraData(null, uri == null ? null : uri.getPath(),
                        0), false);
            }
        }
    }

    /**
     * A LinkedList that keeps a running byte total of its entries. Only offer, poll and clear keep
     * that total in step, so the service adds and removes entries only through them.
     */
    private static class SaveQueue extends LinkedList<ImageContainer> {
        /**
         * Volatile, and also read and written under the queue's own lock, which canSave and
         * processImage take as well.
         */
        private volatile long mMemoryUsed;

        public SaveQueue() {
        }

        public synchronized long getMemoryUsed() {
            return mMemoryUsed;
        }

        @Override
        public synchronized boolean offer(ImageContainer data) {
            // The total grows only when the list accepted the entry.
            boolean ret = super.offer(data);
            if (ret) {
                mMemoryUsed += data.getDataSize();
                if (Util.VERBOSE) {
                    Log.v(TAG, "SaveQueue::put - used: " + mMemoryUsed +
                            " queue size: " + size());
                }
            }
            return ret;
        }

        @Override
        public synchronized ImageContainer poll() {
            ImageContainer data = super.poll();
            if (data != null) {
                // Subtracts the same getDataSize that offer added, so the total returns to zero
                // once the queue is drained.
                mMemoryUsed -= data.getDataSize();
                if (Util.VERBOSE) {
                    Log.v(TAG, "SaveQueue::take - used: " + mMemoryUsed +
                            " queue size: " + size());
                }
            }
            return data;
        }

        @Override
        public synchronized void clear() {
            // Resets the byte total together with the list so the two cannot drift apart.
            super.clear();
            mMemoryUsed = 0;
        }
    }

    /**
     * Carries one video update from updateMediaStoreAsync or updateMediaStoreSync to
     * updateMediaStorePriv.
     */
    private static class UpdateContainer {
        private final SequenceIdentifier mSeqId;
        private final Uri mUri;
        /**
         * Not final because updateMediaStorePriv closes it and sets it to null after the insert.
         */
        private ParcelFileDescriptor mFileDescripter;
        private final ContentValues mContentValues;

        private UpdateContainer(SequenceIdentifier id,
                                Uri uri,
                                ContentValues values) {
            this(id, uri, null, values);
        }

        private UpdateContainer(SequenceIdentifier id,
                                Uri uri,
                                ParcelFileDescriptor fileDescripter,
                                ContentValues values) {
            mSeqId = id;
            mUri = uri;
            mFileDescripter = fileDescripter;
            mContentValues = values;
        }
    }

    /**
     * Wraps one image to be saved, built from either captured media data or a face-mask holder.
     * Size, URI and capture record all come from the holder, and the EXIF-derived fields are
     * filled by parseExifInfo.
     */
    private static class ImageContainer {
        private CapturedImageMediaData mMediaData;
        private MotFaceMask.Holder mHolder;
        byte[] mThumbData = null;
        int mWidth;
        int mHeight;
        int mOrientation;
        /**
         * -1 means no exposure mode was read; appendSuffix treats only 1 as manual exposure.
         */
        int mExposureMode = -1;//NONE_EXPOSURE_MODE
        int mAltmAttempted;

        private ImageContainer(CapturedImageMediaData mediaData) {
            mMediaData = mediaData;
        }

        private ImageContainer(MotFaceMask.Holder holder) {
            mHolder = holder;
        }

        /**
         * This size is what SaveQueue adds and subtracts, so it must not change while the
         * container is queued.
         */
        private int getDataSize() {
            return mHolder.getDataSize();
        }

        /**
         * Always -1 here; processForMediaStore passes it to SnapType.fromIdx to decide the
         * best-shot flag.
         */
        private int getSnapType() {
            return -1;
        }

        private Uri getStoredUri() {
            return mHolder.getUri();
        }

        private boolean isRawData() {
            return false;
        }

        private ImageCaptureRecord getCaptureRecord() {
            return mHolder.getCaptureRecord();
        }

        @Override
        public String toString() {
            return "ImageContainer{" +
                    "mMediaData=" + mMediaData +
                    "\uff0cmHolder=" + mHolder +
                    ", mWidth=" + mWidth +
                    ", mHeight=" + mHeight +
                    ", mOrientation=" + mOrientation +
                    ", mExposureMode=" + mExposureMode +
                    ", mAltmAttempted=" + mAltmAttempted +
                    '}';
        }
    }

    /**
     * Remembers one refused save request. A weak reference keeps it from holding the listener
     * alive; if the listener has been collected, processImage skips the callback.
     */
    private static class MemoryAvailableListener {
        private final int mPicSize;
        private final int mNumPics;
        private final WeakReference<MemoryListener> mListener;

        private MemoryAvailableListener(
                int picSize,
                int numPics,
                MemoryListener listener) {

            mPicSize = picSize;
            mNumPics = numPics;
            // Wrapped at construction, so only the caller's own references keep the listener
            // reachable.
            mListener = new WeakReference<MemoryListener>(listener);
        }
    }
}
