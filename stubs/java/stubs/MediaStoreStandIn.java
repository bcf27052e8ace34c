package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's media provider (not part of the app), as it serves an app of the
 * legacy storage model: rows of images and videos that name their file in _data, with the bucket
 * (the file's folder) worked out from that path. Robolectric's own media provider refuses _data.
 */
public class MediaStoreStandIn extends ContentProvider {
    /** The media columns that the app and the SDK write or read. */
    private static final String COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _size INTEGER, _display_name TEXT, title TEXT, mime_type TEXT,"
            + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER,"
            + " height INTEGER, orientation INTEGER, latitude REAL, longitude REAL,"
            + " duration INTEGER, resolution TEXT, mini_thumb_magic INTEGER, bucket_id TEXT,"
            + " bucket_display_name TEXT)";

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // Made afresh (the host does so at each start), the store lets its old tables go.
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE images" + COLUMNS);
        mDatabase.execSQL("CREATE TABLE video" + COLUMNS);
        return true;
    }

    /**
     * content://media/external/images/media[/id] or .../video/media[/id].
     */
    private static String table(Uri uri) {
        if (uri.getPathSegments().size() < 3) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return uri.getPathSegments().get(1);
    }

    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        // Only the bucket columns are worked out in this stub; the phone's media provider also
        // fills in columns, such as date_added, that are not given.
        if (data != null) {
            File folder = new File(data).getParentFile();
            row.put(MediaStore.MediaColumns.BUCKET_ID,
                    String.valueOf(folder.toString().toLowerCase().hashCode()));
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
        }
        long id = mDatabase.insert(table(uri), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDatabase.query(table(uri), projection, selection(uri, selection), selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabase.update(table(uri), values, selection(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the row goes in this stub; the phone's media provider deletes the item's file as
        // well.
        return mDatabase.delete(table(uri), selection(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null,
                null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The item's file, which is also where its thumbnail is read from.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}
