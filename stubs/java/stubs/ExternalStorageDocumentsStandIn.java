package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ParcelableException;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the phone's external-storage documents provider (not part of the app), on the
 * authority com.android.externalstorage.documents: the documents of an SD card that is put in,
 * kept as files in the card's folder on disk, /storage/&lt;card id&gt;, where the phone mounts it.
 * A document id is the card's id, a colon and the path under the card ("1234-ABCD:DCIM/Camera"),
 * as the phone's provider names them. It does what the app asks of it through DocumentsContract:
 * a folder's children, new folders and files, a file opened for writing, and a delete. (The
 * platform's DocumentsProvider base can't be used: Robolectric's content resolver queries a
 * provider in the form that DocumentsProvider refuses.)
 */
public class ExternalStorageDocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /** Where the phone mounts its volumes. */
    public static final File MOUNT_POINT = new File("/storage");

    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        if (colon < 0) {
            throw new FileNotFoundException("No document " + documentId);
        }
        return new File(new File(MOUNT_POINT, documentId.substring(0, colon)),
                documentId.substring(colon + 1));
    }

    /**
     * The children of a folder: the URI that DocumentsContract builds for them names the folder.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String parent = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] children;
        try {
            children = file(parent).listFiles();
        } catch (FileNotFoundException e) {
            children = null;
        }
        // Every file gets the MIME type application/octet-stream in this stub; the phone's
        // provider takes it from the file's extension.
        for (File child : children != null ? children : new File[0]) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + "/" + child.getName())
                    .add(Document.COLUMN_DISPLAY_NAME, child.getName())
                    .add(Document.COLUMN_MIME_TYPE, child.isDirectory()
                            ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, child.length());
        }
        return cursor;
    }

    /**
     * DocumentsContract.createDocument and deleteDocument: a new folder or file in the folder
     * that the URI names (answered with the new document's URI, under the same tree), or the
     * document that it names deleted.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String documentId = DocumentsContract.getDocumentId(uri);
        try {
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                String newId = documentId + "/"
                        + extras.getString(Document.COLUMN_DISPLAY_NAME);
                File file = file(newId);
                // A name already taken fails in this stub, where the phone's provider picks a free
                // name instead.
                boolean made = Document.MIME_TYPE_DIR.equals(
                        extras.getString(Document.COLUMN_MIME_TYPE))
                        ? file.mkdir() : file.createNewFile();
                if (!made) {
                    throw new FileNotFoundException("Failed to create " + newId);
                }
                Bundle out = new Bundle();
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                        ? DocumentsContract.buildDocumentUriUsingTree(uri, newId)
                        : DocumentsContract.buildDocumentUri(AUTHORITY, newId));
                return out;
            }
            if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                // A folder that still has contents fails to delete in this stub; the phone's
                // provider deletes its contents with it.
                if (!file(documentId).delete()) {
                    throw new FileNotFoundException("Failed to delete " + documentId);
                }
                return null;
            }
        } catch (IOException e) {
            // As the phone's provider does, a failure reaches the app as FileNotFoundException.
            throw new ParcelableException(new FileNotFoundException(e.getMessage()));
        }
        throw new UnsupportedOperationException(method);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
