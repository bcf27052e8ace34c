/*
 * Describes one saved image or video as a Bundle keyed by the string constants, with typed getters
 * that read back from it. The three-argument constructor stores the type, file name and URI, plus
 * the id parsed from the URI when it is not null. The other constructors add a date taken or merge
 * in extra entries.
 */
package com.motorola.camera;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;

/**
 *  The class for information on the media item.
 */
public class CameraData {
    public static final String DATA_TYPE = "DATE_TYPE";
    public static final String DATE_TAKEN = "DATE_TAKEN";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String ORIENTATION = "ORIENTATION";
    public static final String ID = "ID";
    public static final String SEQ_ID = "SEQ_ID";
    public static final String THUMB_DATA = "THUMB_DATA";
    public static final String URI = "URI";
    public static final String BEST_SHOT = "BEST_SHOT";
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    /**
     * Getters for keys that were never put return the Bundle defaults. For example, getId gives 0
     * for a null URI, and getDateTaken gives 0 unless the date constructor was used.
     */
    private Bundle mBundle;

    public CameraData(Uri uri, String fileName, int dataType) {
        mBundle = new Bundle();
        mBundle.putInt(DATA_TYPE, dataType);
        mBundle.putString(FILE_NAME, fileName);
        if (uri != null) {
            mBundle.putLong(ID, ContentUris.parseId(uri));
        }
        mBundle.putParcelable(URI, uri);
    }

    public CameraData(Uri uri, String fileName, int dataType, Bundle bundle) {
        this(uri, fileName, dataType);
        // Merged after the base entries, so any key in bundle with the same name replaces the
        // type, file name, id or URI. This is the only constructor that can supply ORIENTATION.
        mBundle.putAll(bundle);
    }

    public CameraData(Uri uri, String fileName, long dateTaken, int dataType) {
        this(uri, fileName, dataType);
        mBundle.putLong(DATE_TAKEN, dateTaken);
    }

    public int getDataType() {
        return mBundle.getInt(DATA_TYPE);
    }

    public long getId() {
        return mBundle.getLong(ID);
    }

    public String getFileName() {
        return mBundle.getString(FILE_NAME);
    }

    public long getDateTaken() {
        return mBundle.getLong(DATE_TAKEN);
    }

    public int getOrientation() {
        return mBundle.getInt(ORIENTATION);
    }

    public Uri getUri() {
        return (Uri)mBundle.getParcelable(URI);
    }

    public Bundle getBundle() {
        // Returns the live Bundle, so changes made through it change what the getters return.
        return mBundle;
    }

    @Override
    public String toString() {
        return "CameraData" + "(" + mBundle + ")";
    }
}
