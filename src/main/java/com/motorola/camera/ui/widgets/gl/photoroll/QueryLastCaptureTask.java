/*
 * Finds the newest photo and the newest video in the app's available storage locations, off the
 * main thread. It returns the more recent of the two as CameraData, or null if neither exists.
 * Each media store query matches bucket ids against hashes of the storage paths and keeps a single
 * row, newest date taken first. Cancellation is checked between the steps, and a cancelled task
 * returns null.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Util;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Task that queries the Android media store for latest image or video data.
 */
public class QueryLastCaptureTask extends AsyncTask<Void, Void, CameraData> {
    private static final String TAG = QueryLastCaptureTask.class
            .getSimpleName();
    private static final String[] PROJECTION = new String[] { Media._ID,
            Media.DATE_TAKEN, Media.DATA };
    /**
     * The sort string also carries LIMIT 1, so each query returns at most one row: the latest date
     * taken, with ties broken by the higher id.
     */
    private static final String SORT = Media.DATE_TAKEN + " DESC, "
            + Media._ID + " DESC LIMIT 1";
    private static final String OR = " OR ";
    /**
     * One bucket clause per storage location; doInBackground joins them with OR.
     */
    private static final String SELECTION = Media.BUCKET_ID + " = ?";

    /**
     * Protected, so only subclasses or classes in this package can create the task.
     */
    protected QueryLastCaptureTask() {
    }

    /**
     * Retrieves last captured data.
     */
    @Override
    protected CameraData doInBackground(Void... voids) {
        if (Util.DEBUG) Log.d(TAG, "doInBackground");

        final ContentResolver contentResolver = ARselfieApp.getInstance()
                .getContentResolver();

        final StringBuilder selection = new StringBuilder(SELECTION);
        final String[] values = getSelectionArguments();

        // Appends one clause per remaining argument so the placeholders match the values; for
        // example, two storage paths give bucket_id = ? OR bucket_id = ?.
        for (int i = 0; i < values.length - 1; i++) {
            selection.append(OR).append(SELECTION);
        }

        if (this.isCancelled()) {
            return null;
        }

        final Uri uri;
        final String array[];
        Cursor imageCursor = null;
        CameraData imageCameraData = null;
        try {
            uri = Media.EXTERNAL_CONTENT_URI;
            array = PROJECTION;
            imageCursor = contentResolver.query(uri, array, selection.toString(), values, SORT);
            // moveToNext moves to the first row; an empty result leaves imageCameraData null.
            if ((imageCursor != null) && (imageCursor.moveToNext())) {
                // The item URI is the images content URI with the row id appended, and the final 0
                // marks the item as an image.
                imageCameraData = new CameraData(
                        ContentUris.withAppendedId(uri,
                                imageCursor.getInt(imageCursor.getColumnIndexOrThrow(Media._ID))),
                        imageCursor.getString(imageCursor.getColumnIndexOrThrow(Media.DATA)),
                        imageCursor.getLong(imageCursor.getColumnIndexOrThrow(Media.DATE_TAKEN)),
                        0);

            }
        } finally {
            // Closed in finally, so a failing column lookup does not leak the cursor.
            if (imageCursor != null) {
                imageCursor.close();
            }
        }

        if (this.isCancelled()) {
            return null;
        }

        final Uri videoUri;
        final String videoArray[];
        Cursor videoCursor = null;
        CameraData videoCameraData = null;
        try {
            videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // The same projection, built from image column constants, is used for the video table.
            videoArray = PROJECTION;
            videoCursor = contentResolver.query(videoUri, videoArray, selection.toString(), values, SORT);
            if ((videoCursor != null) && (videoCursor.moveToNext())) {
                // The final 1 marks the item as a video, which LaunchGalleryTask maps to a video
                // URI and type.
                videoCameraData = new CameraData(
                        ContentUris.withAppendedId(videoUri,
                                videoCursor.getInt(videoCursor.getColumnIndexOrThrow(Media._ID))),
                        videoCursor.getString(videoCursor.getColumnIndexOrThrow(Media.DATA)),
                        videoCursor.getLong(videoCursor.getColumnIndexOrThrow(Media.DATE_TAKEN)),
                        1);
            }
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
        }

        if (this.isCancelled()) {
            return null;
        }

        // The image is returned only when it is strictly newer or there is no video, so equal
        // dates return the video. The result is null when neither query found a row.
        if ((imageCameraData != null) && (videoCameraData != null)
                && (imageCameraData.getDateTaken() > videoCameraData.getDateTaken())
                || ((imageCameraData != null) && (videoCameraData == null))) {
            return imageCameraData;
        } else if ((imageCameraData != null) && (imageCameraData.getDateTaken() <= videoCameraData.getDateTaken())
                || ((imageCameraData == null && videoCameraData != null))) {
            return videoCameraData;
        } else {
            return null;
        }
    }

    /**
     * Generates selection arguments to read for the media store.
     */
    private String[] getSelectionArguments() {
        final List<String> values = new ArrayList<String>();
        // Unavailable locations, and those without a URI or path, add no argument.
        for (StorageLocation location : Storage.getStorageLocations()) {
            if (location.isAvailable() && (location.getUri() != null)) {
                final String path = Storage.getPath(location.getUri());
                if (path != null) {
                    // Each argument is the hash code of the lower-cased path as a decimal string,
                    // compared against the bucket id column.
                    values.add(String.valueOf(path.toLowerCase().hashCode()));
                }
            }
        }

        return values.toArray(new String[0]);
    }
}
