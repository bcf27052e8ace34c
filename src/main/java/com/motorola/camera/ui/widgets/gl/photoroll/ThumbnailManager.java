/*
 * Loads photo and video thumbnails off the main thread and hands each decoded bitmap to every
 * thumbnail waiting on the same media uri. One shared instance keeps at most one pending task per
 * uri. loadThumbnail starts a task or attaches another thumbnail to an existing one.
 * cancelThumbnail detaches a thumbnail and cancels the task once none are left waiting. Each photo
 * task tries the file's embedded EXIF thumbnail before the media store, then calls back
 * onBitmapLoaded, which delivers the result and drops the map entry. The map and each task's
 * waiting set are read and written only inside the manager's synchronized methods.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class loads thumbnails from the system provider in background tasks,
 * since thumbnail loading is a heavy task.
 */
public class ThumbnailManager {
    private static final String TAG = ThumbnailManager.class.getSimpleName();
    /**
     * A constant switch; if it were false, getThumbnailFromExif would never read the EXIF
     * thumbnail, and photos would always come from the media store.
     */
    private static final boolean USE_EXIF_INTERFACE = true;
    private static final ThumbnailManager sInstance = new ThumbnailManager();

    // Pending load tasks, keyed by media uri.
    private Map<Uri, LoadBitmapTask> mLoadBitmapTaskMap = new HashMap<Uri, LoadBitmapTask>();

    private ThumbnailManager() {
    }

    public static ThumbnailManager getInstance() {
        return sInstance;
    }

    /**
     * Load thumbnails.
     *
     * @param thumbnail - {@link iThumbnail}
     */
    public synchronized void loadThumbnail(iThumbnail thumbnail) {
        Uri uri = thumbnail.getCameraData().getUri();
        if (Util.DEBUG) {
            Log.d(TAG, "loadThumbnail: " + uri);
        }

        // Requests for the same uri share one task, so a second thumbnail for the same item costs
        // no extra decode.
        LoadBitmapTask task = mLoadBitmapTaskMap.get(uri);
        if (task == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "loadThumbnail: create task for " + uri);
            }

            // Create a new task.
            task = new LoadBitmapTask(this, thumbnail);
            // The task starts before it is stored, but the lock is held, so onBitmapLoaded, which
            // needs the same lock, cannot look up the uri until the entry is in the map.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mLoadBitmapTaskMap.put(uri, task);

        } else {
            // Attach to the existing task.
            task.mThumbnailList.add(thumbnail);
        }
    }

    /**
     * Cancel thumbnail loading.
     *
     * @param thumbnail - {@link iThumbnail}
     */
    public synchronized void cancelThumbnail(iThumbnail thumbnail) {
        Uri uri = thumbnail.getCameraData().getUri();
        if (Util.DEBUG) {
            Log.d(TAG, "cancelThumbnail: " + uri);
        }

        LoadBitmapTask task = mLoadBitmapTaskMap.get(uri);
        if (task == null) {
            // Trying to cancel an already canceled thumbnail.
            return;
        } else {
            // Remove this thumbnail from the same task.
            task.mThumbnailList.remove(thumbnail);
            // The task is cancelled only when its last waiting thumbnail leaves; other thumbnails
            // for the same uri keep it running.
            if (task.mThumbnailList.isEmpty()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "cancelThumbnail: cancel task for " + uri);
                }

                // With false, a decode already running in doInBackground finishes, but its result
                // does not reach any thumbnail.
                task.cancel(false); // Do not interrupt a running task.
                mLoadBitmapTaskMap.remove(uri);
            }
        }
    }

    /**
     * Cancel all thumbnail tasks.
     */
    public synchronized void cancelThumbnailTasks() {
        if (Util.DEBUG) {
            Log.d(TAG, "cancelThumbnailTasks");
        }

        // Each pending task is cancelled as in cancelThumbnail, and the map is emptied so later
        // loads start fresh tasks.
        for (LoadBitmapTask task : mLoadBitmapTaskMap.values()) {
            task.cancel(false); // Do not interrupt a running task.
        }
        mLoadBitmapTaskMap.clear();
    }

    private synchronized void onBitmapLoaded(Uri uri, Bitmap bitmap) {
        if (Util.DEBUG) {
            Log.d(TAG, "onBitmapLoaded: " + uri);
        }
        // A missing entry means the task was cancelled or cleared after its decode finished, so
        // the bitmap is dropped.
        LoadBitmapTask task = mLoadBitmapTaskMap.get(uri);
        if (task == null) {
            // Trying to cancel an already canceled operation.
            return;
        }

        // Get bitmap.
        if (bitmap != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "onBitmapLoaded: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            // Data type 0 marks a photo; any other type is reported as VIDEO.
            ThumbnailType type = (task.mCameraData.getDataType() == 0) ?
                    ThumbnailType.PHOTO :
                    ThumbnailType.VIDEO;

            // Thumbnails garbage-collected while the task ran have dropped out of the weak set and
            // receive nothing.
            for (iThumbnail thumbnail : task.mThumbnailList) {
                if (thumbnail != null) {
                    thumbnail.setBitmap(bitmap, type);
                }
            }
        }
        // The entry is removed even when bitmap is null, so waiting thumbnails get no callback and
        // a later loadThumbnail starts a new decode.
        mLoadBitmapTaskMap.remove(uri);
    }

    /**
     * One background decode for one uri, holding the thumbnails waiting on it and a weak link back
     * to the manager.
     */
    private static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Backed by a WeakHashMap, so the task does not keep thumbnails reachable; the manager
         * only touches it while holding its own lock.
         */
        private final Set<iThumbnail> mThumbnailList =
                Collections.newSetFromMap(new WeakHashMap<iThumbnail, Boolean>(1));
        private final WeakReference<ThumbnailManager> mThumbnailManager;
        private CameraData mCameraData;

        public LoadBitmapTask(ThumbnailManager thumbnailManager, iThumbnail thumbnail) {
            mThumbnailManager = new WeakReference<ThumbnailManager>(thumbnailManager);
            mThumbnailList.add(thumbnail);

            // The first thumbnail's data supplies the uri, file name, media id and type for the
            // whole task; later thumbnails attach by the same uri.
            mCameraData = thumbnail.getCameraData();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (Util.DEBUG) {
                Log.d(TAG, "LoadBitmapTask.doInBackground");
            }

            long tm = SystemClock.uptimeMillis();
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Type 0 is a photo and 1 a video; any other type leaves bitmap null.
            if (mCameraData.getDataType() == 0) {
                // first try to get thumbnail from exif
                bitmap = getThumbnailFromExif();

                // if thumbnail not found in exif
                if (bitmap == null) {
                    // get it from media store
                    bitmap =
                            MediaStore.Images.Thumbnails.getThumbnail(
                                    ARselfieApp.getInstance().getContentResolver(),
                                    mCameraData.getId(),
                                    MediaStore.Images.Thumbnails.MINI_KIND,
                                    options);
                }
            } else if (mCameraData.getDataType() == 1) {
                // Videos skip the EXIF step and use only the media store MINI_KIND thumbnail.
                bitmap =
                        MediaStore.Video.Thumbnails.getThumbnail(
                                ARselfieApp.getInstance().getContentResolver(),
                                mCameraData.getId(),
                                MediaStore.Video.Thumbnails.MINI_KIND,
                                options);
            }

            // Elapsed uptime in milliseconds, logged only in debug builds.
            tm = SystemClock.uptimeMillis() - tm;
            if (Util.DEBUG) {
                Log.d(TAG, "LoadBitmapTask.doInBackground dur(" + tm + ")");
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (Util.DEBUG) {
                Log.d(TAG, "LoadBitmapTask.onPostExecute: " + mCameraData.getUri());
            }

            // Guards against delivering the result of a cancelled task.
            if (isCancelled()) {
                return;
            }

            Uri uri = mCameraData.getUri();
            // If the manager has been collected, the result is dropped.
            ThumbnailManager thumbnailManager = mThumbnailManager.get();
            if (thumbnailManager != null) {
                thumbnailManager.onBitmapLoaded(uri, bitmap);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            if (Util.DEBUG) {
                Log.d(TAG, "LoadBitmapTask.onCancelled: " + mCameraData.getUri());
            }
        }

        /**
         * Returns null when the file cannot be opened, has no embedded thumbnail, or its bytes
         * fail to decode; doInBackground then falls back to the media store.
         */
        private Bitmap getThumbnailFromExif() {

            Bitmap bitmap = null;

            try {
                ExifInterface exif = new ExifInterface(mCameraData.getFileName());

                byte thumbnail[] = null;
                if (USE_EXIF_INTERFACE) {
                    thumbnail = exif.getThumbnail();
                }
                if (thumbnail != null) {
                    bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                }
                if (bitmap == null){
                    return null;
                }
                // Orientation defaults to 1, ORIENTATION_NORMAL, when the tag is absent, so
                // untagged images skip rotation.
                int orien = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                if (Util.DEBUG) {
                    Log.d(TAG, "exif orien:" + orien);
                }
                // Only the three pure rotations set an angle. Other non-normal values, such as
                // mirrored ones, leave ang at 0, so the bitmap is copied unrotated. Example:
                // ROTATE_90 on a 160x120 thumbnail yields 120x160.
                if (ExifInterface.ORIENTATION_NORMAL != orien) {
                    float ang = 0.0f;
                    if (ExifInterface.ORIENTATION_ROTATE_90 == orien) {
                        ang = 90.0f;
                    }
                    if (ExifInterface.ORIENTATION_ROTATE_180 == orien) {
                        ang = 180.0f;
                    }
                    if (ExifInterface.ORIENTATION_ROTATE_270 == orien) {
                        ang = 270.0f;
                    }
                    Matrix matrix = new Matrix();
                    matrix.postRotate(ang);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);
                }
            } catch (IOException e) {
                // Only the ExifInterface constructor throws here, so bitmap is still null and the
                // media store is tried next.
                Log.e(TAG, "getThumbnailFromExif: thumbnail not available from Exif." + e.getMessage());
            }

            return bitmap;
        }
    }
}
